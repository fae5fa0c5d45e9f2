/*
 * Shows the signed-in user's HR documents as a paged list filtered by type and sortable, with
 * pull-to-refresh and a "Charger plus" footer; tapping a row opens its file through the sensitive
 * file opener. A single suspend load fetches one page and either replaces the list or appends to
 * it. On page 1 it also passes facets and sort options back to the list controls. A LaunchedEffect
 * keyed on the repository and lc.query reruns it from page 1, so a new session or filter resets
 * the list. An API error coded NO_EMPLOYEE switches to an "Indisponible" state instead of an error
 * banner, and DocumentRow draws each entry using HrDocumentsLogic.
 */
package com.renmefen.mobile.ui.hrdocs

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.data.ApiCacheBypass
import com.renmefen.mobile.data.ApiException
import com.renmefen.mobile.data.ListMetaDto
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmBadge
import com.renmefen.mobile.ui.components.KrmEmptyState
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmFacetBar
import com.renmefen.mobile.ui.components.KrmPageHeader
import com.renmefen.mobile.ui.components.KrmScaffold
import com.renmefen.mobile.ui.components.KrmSortMenuButton
import com.renmefen.mobile.ui.components.rememberListControls
import com.renmefen.mobile.ui.components.rememberSensitiveFileOpener
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.renmefen.mobile.ui.theme.krmPrimary

/**
 * Mes documents: the current user's HR documents, paginated and filterable by type;
 * a restricted actor (no employee bound) gets the "Indisponible" empty state.
 */
@Composable
fun MyDocumentsScreen(nav: NavController) {
    val store = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    // The repository is rebuilt whenever the session changes and is null without a session; load
    // then returns before changing any state, so the initial spinner stays.
    val repo = remember(store.session) { store.session?.let { HrDocumentsRepository(it) } }
    val sensitiveFiles = rememberSensitiveFileOpener()

    // Only the "type" facet is offered; lc.query keys the reload effect, and lc.params() supplies
    // the request's filter and sort parameters.
    val lc = rememberListControls(arrayOf("type")) // my documents: by type only

    var docs by remember { mutableStateOf<List<HrDocumentItem>>(emptyList()) }
    var meta by remember { mutableStateOf<ListMetaDto?>(null) }
    // Last page loaded; used only when the response meta carries no currentPage.
    var page by remember { mutableStateOf(1) }
    // Starts true so the first frame shows the spinner before the effect has run.
    var loading by remember { mutableStateOf(true) }
    var loadingMore by remember { mutableStateOf(false) }
    // Drives the pull-to-refresh indicator and is set only by the pull gesture, so filter reloads
    // and "Charger plus" never show it.
    val refreshing = remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var noEmployee by remember { mutableStateOf(false) }

    suspend fun load(targetPage: Int = 1) {
        val r = repo ?: return
        // Page 2 and later only set the footer spinner. Page 1 shows the full-screen spinner only
        // when the list is empty, so a refresh over 20 rows keeps them visible until the new page
        // arrives.
        if (targetPage > 1) loadingMore = true else loading = docs.isEmpty()
        error = null
        try {
            // The request runs with ApiCacheBypass added to the coroutine context.
            val res = withContext(ApiCacheBypass) { r.mine(targetPage, lc.params()) }
            noEmployee = false
            val fetched = res.items.orEmpty()
            // Appends are de-duplicated by id because ids are the LazyColumn keys: current [1,2,3]
            // plus fetched [3,4] gives [1,2,3,4].
            docs = if (targetPage > 1) (docs + fetched).distinctBy { it.id } else fetched
            // facets + sort are absorbed from the first page only.
            if (targetPage == 1) lc.absorb(res.facets, res.sortOptions, res.meta)
            meta = res.meta
            // The server's currentPage wins; otherwise the requested page is recorded.
            page = res.meta?.currentPage ?: targetPage
        } catch (e: ApiException) {
            // NO_EMPLOYEE empties the list and shows the restricted state without a banner; other
            // API errors become banner text. Cancellation is rethrown below so a restarted effect
            // is not reported as an error.
            if (e.code == "NO_EMPLOYEE") { noEmployee = true; docs = emptyList() } else error = store.errorText(e)
        } catch (e: CancellationException) { throw e
        } catch (e: Exception) { error = store.errorText(e) }
        // Reached after success and after handled errors, so both spinners always clear. A
        // rethrown cancellation skips this line.
        loading = false; loadingMore = false
    }
    // (Re)load from page 1 whenever the repository or the query changes.
    LaunchedEffect(repo, lc.query) { load() }

    KrmScaffold { inner ->
        Column(Modifier.fillMaxSize().padding(inner)) {
            // The subtitle count prefers meta.total, then falls back to the list size only when it
            // is positive, so an empty list passes null.
            KrmPageHeader(
                icon = Icons.Filled.FolderOpen,
                title = "Mes documents",
                subtitle = if (noEmployee) "Indisponible"
                else HrDocumentsLogic.subtitle(meta?.total ?: docs.size.takeIf { it > 0 }),
                actions = { KrmSortMenuButton(lc) },
            )
            KrmFacetBar(lc)
            // Shows load failures and any message returned by the file opener.
            error?.let { KrmErrorBanner(it, Modifier.padding(horizontal = KrmTheme.spacing).padding(bottom = 8.dp)) }

            PullToRefreshBox(
                isRefreshing = refreshing.value,
                onRefresh = {
                    scope.launch {
                        // Set around a page-1 reload; load catches its own errors, so the flag is
                        // reset unless the coroutine is cancelled.
                        refreshing.value = true
                        load(1)
                        refreshing.value = false
                    }
                },
                modifier = Modifier.fillMaxSize(),
            ) {
            LazyColumn(Modifier.fillMaxSize()) {
                // Branches are checked in order: restricted account, first-load spinner, empty
                // list, then the rows. Each single item fills the viewport.
                if (noEmployee) {
                    item {
                        KrmEmptyState(Icons.Filled.FolderOpen, "Indisponible",
                            "Votre compte n'est pas lié à un dossier salarié, vos documents RH ne sont pas accessibles.",
                            Modifier.fillParentMaxSize())
                    }
                } else if (loading && docs.isEmpty()) {
                    item { Box(Modifier.fillParentMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() } }
                } else if (docs.isEmpty()) {
                    item {
                        KrmEmptyState(Icons.Filled.FolderOpen, "Aucun document",
                            "Vos documents RH apparaîtront ici.",
                            Modifier.fillParentMaxSize())
                    }
                } else {
                    // Ids must be unique: they are the item keys (rows without an id are keyed by
                    // position), and appends are de-duplicated for this reason.
                    itemsIndexed(docs, key = { i, d -> d.id?.let { "id-$it" } ?: "row-$i" }) { _, d ->
                        if (d.type?.lowercase() == "section") {
                            // Section divider: a non-interactive group title.
                            Text(d.name.orEmpty(),
                                style = KrmTheme.font(13, FontWeight.Bold), color = krmPrimary,
                                modifier = Modifier.fillMaxWidth().padding(horizontal = KrmTheme.spacing, vertical = 10.dp))
                        } else {
                            // busy is always false here, so rows never show their spinner. The
                            // enabled state follows HrDocumentsLogic.canOpen.
                            DocumentRow(d, busy = false, enabled = HrDocumentsLogic.canOpen(d)) {
                                // If the session is gone, the coroutine returns without opening
                                // anything. A null id becomes the string "null", a missing name
                                // becomes "document", and a non-null result from open is shown as
                                // the error banner.
                                scope.launch { sensitiveFiles.open(store.session ?: return@launch, "${d.id}", d.downloadUrl, d.name
                                    ?: "document", d.mime)?.let { error = it } }
                            }
                            HorizontalDivider(Modifier.padding(start = 60.dp))
                        }
                    }
                    // Footer: spinner while loading more, otherwise "Charger plus" until the last page.
                    item {
                        // Without meta, lastPage defaults to 1 and no button appears. With
                        // currentPage 2 and lastPage 5, the button requests page 3.
                        val currentPage = meta?.currentPage ?: page
                        val lastPage = meta?.lastPage ?: 1
                        // While a next page is loading, the spinner replaces the button, so the
                        // same page cannot be requested twice by repeated taps.
                        if (loadingMore) {
                            Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                                CircularProgressIndicator(modifier = Modifier.padding(end = 6.dp).size(14.dp))
                                Text("Chargement…", color = KrmTheme.Gray.g500, style = KrmTheme.captionFont)
                            }
                        } else if (currentPage < lastPage) {
                            Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                                Button(onClick = { scope.launch { load(currentPage + 1) } }) { Text("Charger plus") }
                            }
                        }
                    }
                }
            }
            }
        }
    }
}

/**
 * Draws one document: a tinted icon tile (or a spinner when busy), a title greyed out when the
 * document cannot be opened, optional metadata and validity lines, and a trailing badge. The whole
 * row is clickable only when enabled.
 */
@Composable
private fun DocumentRow(d: HrDocumentItem, busy: Boolean, enabled: Boolean, onClick: () -> Unit) {
    val primary = krmPrimary
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = KrmTheme.spacing, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(36.dp).clip(RoundedCornerShape(9.dp)).background(primary.copy(alpha = 0.10f)),
            contentAlignment = Alignment.Center,
        ) {
            if (busy) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp, color = primary)
            else Icon(HrDocumentsLogic.icon(d), null, tint = primary, modifier = Modifier.size(18.dp))
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(HrDocumentsLogic.title(d), style = KrmTheme.font(15, FontWeight.SemiBold),
                color = if (HrDocumentsLogic.canOpen(d)) KrmTheme.Gray.g900 else KrmTheme.Gray.g500, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // The metadata line is omitted when HrDocumentsLogic.meta returns a blank string.
            HrDocumentsLogic.meta(d).takeIf { it.isNotBlank() }?.let {
                Text(it, style = KrmTheme.captionFont, color = KrmTheme.Gray.g500)
            }
            HrDocumentsLogic.validity(d)?.let {
                // Validity text turns to the danger colour when HrDocumentsLogic.isExpired reports
                // the document as expired.
                Text(it, style = KrmTheme.captionFont,
                    color = if (HrDocumentsLogic.isExpired(d)) KrmTheme.danger else KrmTheme.Gray.g500)
            }
        }
        // Only an explicit false counts as unavailable; a null availability falls through to the
        // type badge.
        if (d.available == false) {
            KrmBadge(null, "Indisponible", key = "draft")
        } else {
            // The type badge appears only for a non-blank label, so some rows have no badge at
            // all.
            d.typeLabel?.takeIf { it.isNotBlank() }?.let { KrmBadge(null, it, key = "pending") }
        }
    }
}
