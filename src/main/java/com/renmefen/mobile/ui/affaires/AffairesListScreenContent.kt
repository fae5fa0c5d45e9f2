/*
 * Draws the body of the affaires list screen as a composable that receives the caller's scaffold
 * padding. All screen state comes in as MutableState holders. The body reads them to choose what
 * to show and writes them back from chip clicks, menu picks and Kanban moves, so any other holder
 * of the same states sees each change. From top to bottom it shows a header, search bar, view and
 * status chips, server facets, access filters, error banner, partial-list notice, summary strip
 * and move progress bar, then the chosen view. Kanban and planning are drawn directly, while the
 * list view sits inside a pull-to-refresh that launches affairesListRefresh in the supplied scope.
 */
package com.renmefen.mobile.ui.affaires

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Construction
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.data.ApiCacheBypass
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmChip
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmFacetBar
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.components.KrmPageHeader
import com.renmefen.mobile.ui.components.KrmSearchBar
import com.renmefen.mobile.ui.components.KrmSummaryStrip
import com.renmefen.mobile.ui.components.ListControls
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AffairesListScreenContent(
    private val unread: Int,
    private val controls: ListControls,
    private val listFilters: Boolean,
    private val canMove: Boolean,
    private val navController: NavController,
    private val scope: CoroutineScope,
    private val repository: AffaireRepository,
    private val store: AuthStore,
    private val itemsState: MutableState<List<AffaireItem>>,
    private val canCreate: Boolean,
    private val context: Context,
    private val aoVisible: Boolean,
    private val creatingAffaireState: MutableState<Boolean>,
    private val exportingState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val queryState: MutableState<String>,
    private val viewState: MutableState<String>,
    private val statusCountsState: MutableState<Map<String, Int>>,
    private val statusState: MutableState<String>,
    private val scopeAllState: MutableState<Boolean>,
    private val mineManagerState: MutableState<Boolean>,
    private val withArchivedState: MutableState<Boolean>,
    private val customerFilterState: MutableState<Pair<String, String>?>,
    private val customerMenuState: MutableState<Boolean>,
    private val truncatedState: MutableState<Boolean>,
    private val serverTotalState: MutableState<Int?>,
    private val movingState: MutableState<Boolean>,
    private val loadingState: MutableState<Boolean>,
    private val pendingMoveState: MutableState<Pair<AffaireItem, String>?>,
    private val refreshingState: MutableState<Boolean>,
    private val listCanState: MutableState<Map<String, Boolean>>,
) : @Composable ((PaddingValues) -> Unit) {
    @Composable
override
// The padding is applied to the root Column, so every section below lies inside the insets given
// by the caller.
fun invoke(
        padding: PaddingValues,
    ) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding),
                ) {
                    KrmPageHeader(
                        icon = Icons.Filled.Construction,
                        title = "Affaires",
                        subtitle = when {
                            // Branch order matters. An empty list shows "Mes affaires" even when
                            // there are unread messages. With 12 items and 3 unread the subtitle
                            // reads "12 affaire(s) · 3 message(s) non lu(s)". With 0 unread it
                            // reads just "12 affaire(s)".
                            itemsState.value.isEmpty() -> "Mes affaires"
                            unread > 0 -> "${itemsState.value.size} affaire(s) · $unread message(s) non lu(s)"
                            else -> "${itemsState.value.size} affaire(s)"
                        },
                        actions = { affairesListHeaderActions(canCreate, controls, context, aoVisible, navController, store, creatingAffaireState, exportingState, itemsState, errorState) }
                    )

                    // Recherche
                    KrmSearchBar(
                        query = queryState.value,
                        onQueryChange = { queryState.value = it },
                        modifier = Modifier
                            .padding(horizontal = KrmTheme.spacing)
                            .padding(bottom = 8.dp),
                        placeholder = "Rechercher une affaire (code, nom, ville)…",
                    )

                    // Vues Liste/Kanban/Planning + filtres de statut
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .horizontalScroll(rememberScrollState())
                            .padding(horizontal = KrmTheme.spacing)
                            .padding(bottom = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // One chip per AFFAIRE_VIEWS entry, destructured as key and label. Tapping
                        // the already selected view does nothing. Any other key is handed to
                        // selectView together with the context and viewState.
                        AFFAIRE_VIEWS.forEach { (key, label) ->
                            KrmChip(label = label, selected = viewState.value == key, onClick = {
                                if (viewState.value != key) selectView(context, viewState, key)
                            })
                        }
                        // Status chips are hidden in Kanban view and whenever
                        // controls.showFallback is false. The 1×20 dp gray Box is only a visual
                        // divider between the view chips and the status chips.
                        if (viewState.value != "kanban" && controls.showFallback) {
                            Box(
                                modifier = Modifier
                                    .width(1.dp)
                                    .height(20.dp)
                                    .background(KrmTheme.Gray.g200)
                            )
                            // An entry with an empty value never gets a count. For other entries
                            // the count comes from statusCountsState, and a missing key leaves the
                            // label bare. For example, label "En cours" with a count of 4 becomes
                            // "En cours (4)". Selecting a chip just stores its value in
                            // statusState.
                            AFFAIRE_STATUS_FILTERS.forEach { (value, label) ->
                                val count = if (value.isEmpty()) null else statusCountsState.value[value]
                                KrmChip(
                                    label = if (count != null) "$label ($count)" else label,
                                    selected = statusState.value == value,
                                    onClick = { if (statusState.value != value) statusState.value = value }
                                )
                            }
                        }
                    }

                    // Facettes serveur (sans la facette de statut en vue Kanban).
                    if (controls.serverDriven) {
                        // Mirrors the rule for status chips above: in Kanban view the "status"
                        // facet is passed as hidden, and every other facet is still shown.
                        KrmFacetBar(
                            controls = controls,
                            hidden = if (viewState.value == "kanban") setOf("status") else emptySet(),
                        )
                    }

                    // Filtres d'accès : « Toutes les affaires », « Dont je suis responsable »,
                    // affaires classées, archives et client.
                    if (listFilters) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .horizontalScroll(rememberScrollState())
                                .padding(horizontal = KrmTheme.spacing)
                                .padding(bottom = 8.dp),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Each access chip has its own gate. "Toutes les affaires" needs the
                            // affaires.view permission. "Dont je suis responsable" appears only
                            // when a user id is known. "Classées incluses" is always shown. Each
                            // of these flips its own boolean state.
                            if (store.can("affaires.view")) {
                                KrmChip("Toutes les affaires", scopeAllState.value) { scopeAllState.value = !scopeAllState.value }
                            }
                            if (store.userId != null) {
                                KrmChip("Dont je suis responsable", mineManagerState.value) { mineManagerState.value = !mineManagerState.value }
                            }
                            KrmChip("Classées incluses", withArchivedState.value) { withArchivedState.value = !withArchivedState.value }
                            // Unlike the chips before it, this is not a toggle. It is always drawn
                            // unselected and navigates to the "affaires_archives" route. It needs
                            // the archives capability plus either delete or manage rights.
                            if (store.hasCapability("affaires.archives") && (store.can("affaires.delete") || store.can("affaires.manage"))) {
                                KrmChip("Archives", false) { navController.navigate("affaires_archives") }
                            }
                            // Le filtre client n'est proposé que si la capacité
                            // `affaires.list.customer` est accordée ou encore inconnue.
                            if (store.hasCapabilityOrUnknown("affaires.list.customer")) {
                                // Filtre client actif : la puce le retire.
                                val selectedCustomer = customerFilterState.value
                                // While a customer is selected, only this removal chip is shown.
                                // Tapping it resets the filter to null, which brings the picker
                                // back on the next composition.
                                if (selectedCustomer != null) {
                                    KrmChip("Client : ${selectedCustomer.second}  ✕", true) {
                                        customerFilterState.value = null
                                    }
                                } else {
                                    // Sélecteur des clients visibles : dérivé des affaires,
                                    // dédoublonné par uuid.
                                    val customers = itemsState.value
                                        .mapNotNull { a -> a.customerUuid?.let { it to (a.customerName ?: "Client") } }
                                        .distinctBy { it.first }
                                        .sortedBy { it.second.lowercase() }
                                    // Ancre le menu sur la puce « Client… ».
                                    Box(contentAlignment = Alignment.TopStart) {
                                        // The customer list is built only from the items currently
                                        // loaded. Items without a customer uuid are skipped, a
                                        // missing name becomes "Client", the first name seen for
                                        // each uuid is kept, and the result is sorted without
                                        // regard to case. With no customers the chip is hidden, so
                                        // the menu cannot be opened.
                                        if (customers.isNotEmpty()) KrmChip("Client…", false) { customerMenuState.value = true }
                                        // The menu is always composed, but it opens only while
                                        // customerMenuState is true. A pick stores the (uuid,
                                        // name) pair and closes the menu. Dismissing it just
                                        // closes it.
                                        DropdownMenu(expanded = customerMenuState.value, onDismissRequest = { customerMenuState.value = false }, containerColor = KrmTheme.cardBackground) {
                                            customers.forEach { (uuid, name) ->
                                                DropdownMenuItem(
                                                    text = { Text(name, fontWeight = FontWeight.SemiBold) },
                                                    onClick = { customerFilterState.value = uuid to name; customerMenuState.value = false },
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Shown whenever errorState holds any non-null message, whatever view is
                    // selected.
                    errorState.value?.let {
                        KrmErrorBanner(it, Modifier.padding(horizontal = KrmTheme.spacing).padding(bottom = 8.dp))
                    }
                    // Avertissement de liste partielle.
                    if (truncatedState.value) {
                        // "shown" counts the items loaded locally, and the total is the server's
                        // figure when it is known. For example, 200 loaded out of 340 gives "200
                        // affaire(s) affichée(s) sur 340". A null total makes the text read "sur
                        // plus".
                        val shown = itemsState.value.size
                        val total = serverTotalState.value
                        Text(
                            text = "Liste partielle : $shown affaire(s) affichée(s) sur ${total ?: "plus"}. Affinez la recherche ou les filtres.",
                            modifier = Modifier.padding(horizontal = KrmTheme.spacing).padding(bottom = 6.dp),
                            color = KrmTheme.warningText, style = KrmTheme.captionFont,
                        )
                    }

                    // Indicateurs agrégés, en mode liste uniquement.
                    if (viewState.value == "list") {
                        // The aggregate strip comes from controls.summary and is drawn only when
                        // viewState is exactly "list".
                        KrmSummaryStrip(controls.summary)
                    }

                    // Visible while a move is in progress. The Kanban canMove callback below also
                    // returns false during this time, so a second drag cannot start until
                    // movingState is cleared.
                    if (movingState.value) {
                        LinearProgressIndicator(
                            Modifier
                                .fillMaxWidth()
                                .padding(horizontal = KrmTheme.spacing),
                            color = krmPrimary,
                        )
                    }

                    // Kanban & Planning : pas de pull-to-refresh.
                    if (viewState.value == "kanban" || viewState.value == "planning") {
                        // The spinner replaces the view only when loading and no items are
                        // present. When items already exist, they stay on screen while loading
                        // runs.
                        if (loadingState.value && itemsState.value.isEmpty()) {
                            KrmLoading()
                        } else when (viewState.value) {
                            "kanban" -> {
                                // The drag hint is shown only if at least one item passes
                                // canMoveAffaire with the screen-level canMove flag.
                                if (itemsState.value.any { canMoveAffaire(it, canMove) }) {
                                    Text("Appui long sur une carte puis glissez-la vers une autre colonne (ou menu ⋮).",
                                        modifier = Modifier.padding(horizontal = KrmTheme.spacing).padding(bottom = 6.dp),
                                        color = KrmTheme.Gray.g500, style = KrmTheme.captionFont)
                                }
                                // onMove does not change anything itself. It records the item and
                                // its target column in pendingMoveState for whoever reads that
                                // state. Opening a card navigates to the "affaires/{uuid}" route,
                                // the same route the planning view uses.
                                AffairesKanban(
                                    items = itemsState.value,
                                    canMove = { !movingState.value && canMoveAffaire(it, canMove) },
                                    onOpen = { navController.navigate("affaires/${it.uuid}") },
                                    onMove = { a, s -> pendingMoveState.value = a to s },
                                )
                            }
                            else -> AffairesPlanning(itemsState.value, { navController.navigate("affaires/${it.uuid}") })
                        }
                    } else PullToRefreshBox(
                        isRefreshing = refreshingState.value,
                        onRefresh = { scope.launch(ApiCacheBypass) { affairesListRefresh(
                                refreshingState, repository, store, controls, itemsState,
                                loadingState, errorState, queryState, statusState,
                                scopeAllState, mineManagerState, withArchivedState,
                                customerFilterState, listCanState,
                                statusCountsState, serverTotalState, truncatedState,
                            ) } },
                        modifier = Modifier.fillMaxSize(),
                    ) {
                    // This is reached for any view other than "kanban" and "planning". A pull
                    // launches affairesListRefresh on the given scope with ApiCacheBypass added to
                    // its coroutine context. The refresh receives the filter states together with
                    // the item, count, total and truncation states.
                    affairesListContent(navController, itemsState, loadingState, errorState, queryState)
                    }
                }
}
}
