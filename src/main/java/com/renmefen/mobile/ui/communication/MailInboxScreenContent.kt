/*
 * Lays out the mail inbox body below the top bar as one composable that keeps no state of its own
 * and only reads and writes the state holders passed in, so every change is shared with the caller
 * and with the helpers it forwards them to. While no mail is selected it shows the page header
 * with its actions. Once at least one id is in the selection, a contextual bar replaces the header
 * and offers clearing, marking read or unread, and moving. The search field, the unread toggle and
 * the folder chips only write into shared states. Pull-to-refresh starts a reload through
 * mailInboxRefresh, and MailInboxListContent draws the list.
 */
package com.renmefen.mobile.ui.communication

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.renmefen.mobile.R
import com.renmefen.mobile.data.ApiCacheBypass
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmChip
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmFacetBar
import com.renmefen.mobile.ui.components.KrmPageHeader
import com.renmefen.mobile.ui.components.KrmSearchBar
import com.renmefen.mobile.ui.components.ListControls
import com.renmefen.mobile.ui.theme.KrmTheme

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Contenu de la boîte mail (sous la barre du haut) : en-tête ou barre de sélection,
 * recherche, chips de dossiers, facettes, erreur et liste avec pull-to-refresh.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun MailInboxScreenContent(
    padding: PaddingValues,
    f: MailFolders?,
    primary: Color,
    controls: ListControls,
    scope: CoroutineScope,
    repository: CommunicationRepository,
    store: AuthStore,
    selected: MutableState<Set<String>>,
    syncing: MutableState<Boolean>,
    error: MutableState<String?>,
    snackbarHostState: SnackbarHostState,
    folders: MutableState<MailFolders?>,
    loadingMore: MutableState<Boolean>,
    items: MutableState<List<MailItem>>,
    loading: MutableState<Boolean>,
    folder: MutableState<String?>,
    unreadOnly: MutableState<Boolean>,
    query: MutableState<String>,
    page: MutableState<Int>,
    lastPage: MutableState<Int>,
    composing: MutableState<Boolean>,
    menu: MutableState<Boolean>,
    navController: NavController,
    bulkFolderPicker: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
) {
        // The padding passed in is applied to the whole column, so every child below starts inside
        // that inset.
        Column(Modifier.fillMaxSize().padding(padding)) {
            // Barre contextuelle de sélection : remplace le header quand ≥1 mail coché.
            if (selected.value.isEmpty()) {
            // Missing counts fall back to 0: for example, unread null with total 12 gives "0 non
            // lu(s) sur 12". When the folder summary f is null, the plain inbox label is used
            // instead. The header actions are built by MailInboxHeaderActions from the same shared
            // states and invoked inside its scope.
            KrmPageHeader(
                icon = Icons.Filled.Email,
                title = "Boîte mail",
                subtitle = f?.let { "${it.unread ?: 0} non lu(s) sur ${it.total ?: 0}" } ?: "Boîte de réception",
                actions = {
            with(MailInboxHeaderActions(
                repository, scope, controls, store,
                syncing, error, snackbarHostState,
                folders, loadingMore, items, loading,
                folder, unreadOnly, query, page,
                lastPage, primary, composing,
                menu, navController
            )) { invoke() }
                },
            )
            } else {
                // The bar is tinted with primary at 8% alpha so it stands out from the normal
                // header.
                Row(
                    Modifier.fillMaxWidth().background(primary.copy(alpha = 0.08f)).padding(horizontal = 8.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Emptying the set is enough to bring the header back, because the branch
                    // above tests selected.value.isEmpty() on the next recomposition.
                    IconButton(onClick = { selected.value = emptySet() }) {
                        Icon(painterResource(R.drawable.ic_lucide_x), "Désélectionner", tint = KrmTheme.Gray.g700)
                    }
                    // Weight 1f lets the count take the free width, which pushes the action
                    // buttons to the row's end.
                    Text(
                        "${selected.value.size} sélectionné(s)",
                        style = KrmTheme.font(15, FontWeight.SemiBold), color = KrmTheme.Gray.g900,
                        modifier = Modifier.weight(1f),
                    )
                    // bulk gets the selection, the filter states and the paging states, together
                    // with the action keyword "read".
                    TextButton(onClick = {
                        bulk(
                            repository, scope, selected, store, snackbarHostState, folders,
                            controls, loadingMore, items, loading, error, folder, unreadOnly,
                            query, page, lastPage, "read",
                        )
                    }) { Text("Lu", style = KrmTheme.font(12, FontWeight.SemiBold)) }
                    // This is the same call as the "Lu" button, with only the keyword changed to
                    // "unread".
                    TextButton(onClick = {
                        bulk(
                            repository, scope, selected, store, snackbarHostState, folders,
                            controls, loadingMore, items, loading, error, folder, unreadOnly,
                            query, page, lastPage, "unread",
                        )
                    }) { Text("Non lu", style = KrmTheme.font(12, FontWeight.SemiBold)) }
                    // This button only raises the shared bulkFolderPicker flag; nothing in this
                    // function reads that flag.
                    TextButton(onClick = { bulkFolderPicker.value = true }) { Text("Déplacer…", style = KrmTheme.font(12, FontWeight.SemiBold)) }
                }
            }

            // Barre de recherche (objet, expéditeur, texte)
            KrmSearchBar(query.value, { query.value = it }, Modifier.padding(horizontal = KrmTheme.spacing).padding(top = 6.dp, bottom = 8.dp), "Rechercher (objet, expéditeur, texte)…")

            // Chips dossiers + filtre « Non lus » (scroll horizontal)
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = KrmTheme.spacing).padding(bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The unread filter is toggled on its own, separately from the folder choice, and
                // it stays visible in both server-driven and local modes.
                KrmChip(label = "Non lus", selected = unreadOnly.value, onClick = { unreadOnly.value = !unreadOnly.value })
                // Dossiers en dur masqués en mode serveur.
                if (!controls.serverDriven) {
                // A null folder means all mail, so this chip counts as selected exactly when no
                // folder is chosen.
                KrmChip(label = "Tous (${f?.total ?: 0})", selected = folder.value == null, onClick = { folder.value = null })
                (f?.folders ?: emptyList()).forEach { fo ->
                    val label = "${fo.name} (${if ((fo.unread ?: 0) > 0) "${fo.unread}/" else ""}${fo.count ?: 0})"
                    // For a folder "Travail" with 3 unread and 10 total, the label is "Travail
                    // (3/10)"; with unread 0 or null it is "Travail (10)". Tapping the already
                    // selected chip sets the folder back to null, which selects "Tous".
                    KrmChip(label = label, selected = folder.value == fo.name, onClick = { folder.value = if (folder.value == fo.name) null else fo.name })
                }
                }
            }

            // Barre de facettes serveur.
            if (controls.serverDriven) KrmFacetBar(controls)

            // The banner is shown only while error holds a message.
            error.value?.let { KrmErrorBanner(it, Modifier.padding(horizontal = KrmTheme.spacing).padding(bottom = 8.dp)) }

            // The indicator follows the shared refreshing flag, which is set and cleared inside
            // the launched coroutine rather than by the box itself.
            PullToRefreshBox(
                isRefreshing = refreshing.value,
                onRefresh = {
                    scope.launch(ApiCacheBypass) {
                        // The launch passes the ApiCacheBypass context element, which the reload
                        // runs under. The flag is raised only once this coroutine starts running.
                        refreshing.value = true
                        mailInboxRefresh(
                            refreshing, repository, folders, controls, store, loadingMore, items, loading,
                            error, folder, unreadOnly, query, page, lastPage,
                        )
                        // The flag is cleared only after mailInboxRefresh returns, so the
                        // indicator stays up for the whole reload.
                        refreshing.value = false
                    }
                },
                modifier = Modifier.fillMaxSize(),
            ) {
            // The list receives the same selection state, so checking mail there is what switches
            // the bar above between the header and the selection actions.
            MailInboxListContent(
                lc = controls, scope = scope,
                repo = repository, store = store,
                items = items, folder = folder, loading = loading, error = error,
                query = query, unreadOnly = unreadOnly, page = page, lastPage = lastPage,
                loadingMore = loadingMore, folders = folders, selected = selected,
                primary = primary, nav = navController,
            )
            }
        }
}
