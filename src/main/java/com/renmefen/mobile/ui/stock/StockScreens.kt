/*
 * Implements the stock list and item detail screens. The list keeps its search, alert filter,
 * page, total and loading flags in remembered state. Every load goes through loadStockList, which
 * replaces or extends the items and feeds facets and sort options into the shared ListControls.
 * Its effect reruns whenever the repository, search, alert filter or list-control query change.
 * The detail screen loads one item by uuid through a local load function that pull-to-refresh
 * reuses. Both screens build a StockRepository only while the auth store holds a session and show
 * a loader until then.
 */
package com.renmefen.mobile.ui.stock

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warehouse
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.data.ApiCacheBypass
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.data.SortOptionDto
import com.renmefen.mobile.ui.components.KrmBadge
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmChip
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmFacetBar
import com.renmefen.mobile.ui.components.KrmInfoRow
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.components.KrmPageHeader
import com.renmefen.mobile.ui.components.KrmScaffold
import com.renmefen.mobile.ui.components.KrmSearchBar
import com.renmefen.mobile.ui.components.KrmSection
import com.renmefen.mobile.ui.components.ListControls
import com.renmefen.mobile.ui.components.rememberListControls
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Tris proposés tant que le serveur n'en annonce aucun. */
internal val STOCK_FALLBACK_SORTS = listOf(
    SortOptionDto("name", "Nom"),
    SortOptionDto("sku", "Référence"),
    SortOptionDto("quantity", "Quantité"),
)

/** Liste des articles en stock : recherche, filtre « sous le minimum », facettes, tri, pages. */
@Composable
fun StockListScreen(nav: NavController) {
    val store = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    // Rebuilt when the session changes. It is null without a session, which makes the effect
    // return early and the body show the loader.
    val repo = remember(store.session) { store.session?.let { StockRepository(it) } }
    val lc = rememberListControls(emptyArray())
    val items = remember { mutableStateOf<List<StockItemRow>>(emptyList()) }
    val query = remember { mutableStateOf("") }
    val alertOnly = remember { mutableStateOf(false) }
    // One-based; loadStockList writes the server's current page back here.
    val page = remember { mutableStateOf(1) }
    val hasMore = remember { mutableStateOf(false) }
    val total = remember { mutableStateOf<Int?>(null) }
    // Starts true so the header shows its generic subtitle until the first response arrives.
    val loading = remember { mutableStateOf(true) }
    val loadingMore = remember { mutableStateOf(false) }
    val refreshing = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    // Rechargement à chaque changement de recherche ou de filtres, anti-rebond sur la saisie.
    LaunchedEffect(repo, query.value, alertOnly.value, lc.query) {
        // Without a repository nothing is requested.
        val r = repo ?: return@LaunchedEffect
        // Only a non-empty search waits for the debounce; clearing the search or changing a filter
        // reloads at once. Each keystroke restarts this effect and cancels the pending wait, so
        // only the last value typed is fetched.
        if (query.value.isNotEmpty()) delay(store.runtime.searchDebounce)
        // Default arguments load page 1 and replace the list.
        loadStockList(r, lc, store, loadingMore, items, loading, error, query, alertOnly, page, hasMore, total)
    }

    KrmScaffold { inner ->
        Column(Modifier.fillMaxSize().padding(inner)) {
            // The subtitle shows the generic caption only while the first load runs with no rows.
            // After that it prefers the server total and falls back to the loaded count. For
            // example, a null total with 40 rows gives "40 article(s)".
            KrmPageHeader(
                icon = Icons.Filled.Warehouse,
                title = "Stock",
                subtitle = if (loading.value && items.value.isEmpty()) "Articles et quantités" else "${total.value ?: items.value.size} article(s)",
                actions = { StockSortMenuSlot(lc) },
            )
            KrmSearchBar(
                query.value, { query.value = it },
                Modifier.fillMaxWidth().padding(horizontal = KrmTheme.spacing).padding(bottom = 8.dp),
                "Référence ou désignation…",
            )
            Row(Modifier.padding(horizontal = KrmTheme.spacing).padding(bottom = 8.dp)) {
                // Toggling changes alertOnly, which restarts the effect above and reloads from
                // page 1.
                KrmChip("Sous le minimum", selected = alertOnly.value) { alertOnly.value = !alertOnly.value }
            }
            KrmFacetBar(lc)
            // The banner sits above the list, so rows from an earlier load stay visible under an
            // error.
            error.value?.let { KrmErrorBanner(it, Modifier.padding(horizontal = KrmTheme.spacing).padding(bottom = 8.dp)) }
            val r = repo
            // A null repository means no session yet, so only the loader is shown.
            if (r == null) {
                Box(Modifier.fillMaxSize()) { KrmLoading() }
            } else {
                PullToRefreshBox(
                    isRefreshing = refreshing.value,
                    onRefresh = {
                        scope.launch(ApiCacheBypass) {
                            // Receives the same state holders as the initial load, so refreshed
                            // results land in the same list and controls.
                            refreshStockList(refreshing, r, lc, store, loadingMore, items, loading, error, query, alertOnly, page, hasMore, total)
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                ) {
                    // Gets the page, hasMore and loadingMore holders along with the repository and
                    // scope, so the list content can request further pages itself.
                    StockListPullContent(
                        nav, krmPrimary, lc, scope, r, store, items, loading, error, query, alertOnly,
                        hasMore, loadingMore, page, total,
                    )
                }
            }
        }
    }
}

/**
 * Charge la page [target] ; sans [append] la liste est remplacée et la meta (facettes, tri)
 * absorbée, avec [append] la page est ajoutée (dédoublonnée par uuid).
 */
internal suspend fun loadStockList(
    repo: StockRepository, lc: ListControls, store: AuthStore,
    loadingMore: MutableState<Boolean>, items: MutableState<List<StockItemRow>>,
    loading: MutableState<Boolean>, error: MutableState<String?>,
    query: MutableState<String>, alertOnly: MutableState<Boolean>,
    page: MutableState<Int>, hasMore: MutableState<Boolean>, total: MutableState<Int?>,
    target: Int = 1, append: Boolean = false,
) {
    // A replacing load shows the full loader only when the list is empty, so refiltering keeps the
    // current rows on screen. An appending load raises loadingMore instead.
    if (append) loadingMore.value = true else loading.value = items.value.isEmpty()
    // Cleared before the request so a stale message does not outlive a successful retry.
    error.value = null
    try {
        // A blank search is sent as null. lc.params() supplies the facet and sort parameters.
        val resp = repo.list(query.value.takeIf { it.isNotBlank() }, alertOnly.value, target, lc.params())
        // An append concatenates and then keeps the first row for each uuid. For example, rows [a,
        // b] plus a page [b, c] give [a, b, c].
        items.value = if (append) (items.value + resp.items.orEmpty()).distinctBy { it.uuid } else resp.items.orEmpty()
        // Facets, sorts and meta are absorbed only on a replacing load, so they reflect the
        // response to the page-1 request.
        if (!append) lc.absorb(resp.facets, resp.sortOptions, resp.meta, resp.summary)
        // Falls back to the requested page when the response carries no meta.
        page.value = resp.meta?.currentPage ?: target
        // Prefers the server's hasMore flag. Without it, currentPage is compared with lastPage,
        // each defaulting to 1. For example, page 2 of 5 gives true, and missing meta gives 1 < 1,
        // which is false.
        hasMore.value = resp.meta?.hasMore ?: ((resp.meta?.currentPage ?: 1) < (resp.meta?.lastPage ?: 1))
        // Becomes null when meta or its total is missing; the header then falls back to the row
        // count.
        total.value = resp.meta?.total
    } catch (e: Exception) {
        // On failure items, page and hasMore keep their previous values.
        error.value = store.errorText(e)
    }
    // Both flags are cleared after either outcome, whichever one this call raised.
    loading.value = false; loadingMore.value = false
}

/** Carte d'un article : désignation, référence, disponibilité et alerte de seuil. */
@Composable
internal fun StockListItem(row: StockItemRow, onClick: () -> Unit, primary: Color) {
    // Only an explicit true counts; a null belowMin shows no alert.
    val alert = row.belowMin == true
    // The card's semantics come from StockItemContentDescription, built from the alert flag and
    // the row.
    KrmCard(
        Modifier.fillMaxWidth().padding(horizontal = KrmTheme.spacing, vertical = 4.dp)
            .semantics(properties = StockItemContentDescription(alert, row)),
        onClick = onClick,
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // Falls back from name to sku to a fixed label.
                Text(row.name ?: row.sku ?: "Article", style = KrmTheme.bodyStrongFont, maxLines = 1)
                row.sku?.let { Text(it, style = KrmTheme.captionFont, color = KrmTheme.Gray.textMuted) }
                // The availability line turns danger-colored when the row is below its minimum.
                Text(
                    StockLogic.availability(row.available, row.reserved),
                    style = KrmTheme.captionFont,
                    color = if (alert) KrmTheme.danger else primary,
                )
            }
            // The unit, when present, is appended after a single space.
            Text(
                StockLogic.qty(row.quantity) + (row.unit?.let { " $it" } ?: ""),
                style = KrmTheme.bodyStrongFont,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/** Fiche article : quantités par entrepôt puis mouvements récents. */
@Composable
fun StockDetailScreen(nav: NavController, uuid: String) {
    val store = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    // Rebuilt per session; it stays null without one, and load then returns without clearing
    // loading.
    val repo = remember(store.session) { store.session?.let { StockRepository(it) } }
    // Keyed on uuid, so opening another item starts from null instead of the previous item's
    // detail.
    val detail = remember(uuid) { mutableStateOf<StockDetail?>(null) }
    val loading = remember { mutableStateOf(true) }
    val refreshing = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    // Shared by the initial effect and pull-to-refresh. It clears the error before the request and
    // keeps the old detail on failure. It lowers loading after either outcome, so the full loader
    // appears only on the first attempt.
    suspend fun load() {
        val r = repo ?: return
        error.value = null
        try { detail.value = r.show(uuid) } catch (e: Exception) { error.value = store.errorText(e) }
        loading.value = false
    }
    // Reruns when the repository appears or the uuid changes.
    LaunchedEffect(repo, uuid) { load() }

    val d = detail.value
    // The top-bar title falls back from name to sku to a fixed label.
    KrmScaffold(d?.name ?: d?.sku ?: "Article", onBack = { nav.popBackStack() }) { inner ->
        PullToRefreshBox(
            isRefreshing = refreshing.value,
            onRefresh = { scope.launch(ApiCacheBypass) { refreshing.value = true; load(); refreshing.value = false } },
            modifier = Modifier.fillMaxSize().padding(inner),
        ) {
            // The loader shows only while the first load runs with no detail. A failed first load
            // leaves only the error banner. Once a detail exists, a later refresh error appears as
            // a banner above the data already loaded.
            when {
                loading.value && d == null -> Box(Modifier.fillMaxSize()) { KrmLoading() }
                d == null -> Column(Modifier.fillMaxSize().padding(KrmTheme.spacing)) {
                    error.value?.let { KrmErrorBanner(it) }
                }
                else -> LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(KrmTheme.spacing),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    error.value?.let { e -> item { KrmErrorBanner(e) } }
                    item {
                        KrmSection("Article") {
                            KrmInfoRow("Référence", d.sku)
                            KrmInfoRow("Quantité", StockLogic.qty(d.quantity) + (d.unit?.let { " $it" } ?: ""))
                            KrmInfoRow("Disponibilité", StockLogic.availability(d.available, d.reserved))
                        }
                    }
                    // A section appears only when its list is present and non-empty.
                    d.positions?.takeIf { it.isNotEmpty() }?.let { positions ->
                        item {
                            KrmSection("Par entrepôt") {
                                positions.forEach { p ->
                                    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                                        Column(Modifier.weight(1f)) {
                                            Text(p.warehouse?.name ?: p.warehouse?.code ?: "Entrepôt", style = KrmTheme.bodyStrongFont)
                                            // Location and threshold text are joined with " · ",
                                            // and null parts are dropped. When both are null the
                                            // caption line is omitted.
                                            val sub = listOfNotNull(p.location, StockLogic.thresholds(p.minQuantity, p.maxQuantity)).joinToString(" · ")
                                            if (sub.isNotEmpty()) Text(sub, style = KrmTheme.captionFont, color = KrmTheme.Gray.textMuted)
                                            Text(StockLogic.availability(p.available, p.reserved), style = KrmTheme.captionFont, color = KrmTheme.Gray.textMuted)
                                        }
                                        Text(StockLogic.qty(p.quantity), style = KrmTheme.bodyStrongFont)
                                        // belowMin is checked first, so a position flagged both
                                        // ways shows only the danger badge.
                                        if (p.belowMin == true) KrmBadge("danger", "Sous le minimum", Modifier.padding(start = 8.dp))
                                        else if (p.aboveMax == true) KrmBadge("warning", "Au-dessus du maximum", Modifier.padding(start = 8.dp))
                                    }
                                }
                            }
                        }
                    }
                    d.movements?.takeIf { it.isNotEmpty() }?.let { movements ->
                        item {
                            KrmSection("Mouvements") {
                                movements.forEach { m ->
                                    val dir = StockLogic.direction(m.type)
                                    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                                        Column(Modifier.weight(1f)) {
                                            Text(m.typeLabel ?: m.type ?: "Mouvement", style = KrmTheme.bodyStrongFont)
                                            // The route part keeps whichever ends exist. For
                                            // example, only from = "A" gives "A", and both ends
                                            // give "A → B". When neither exists, ifBlank turns the
                                            // empty join into null so listOfNotNull drops it with
                                            // the other missing parts.
                                            val sub = listOfNotNull(
                                                listOfNotNull(m.from, m.to).joinToString(" → ").ifBlank { null },
                                                m.reason, m.createdAt,
                                            ).joinToString(" · ")
                                            if (sub.isNotEmpty()) Text(sub, style = KrmTheme.captionFont, color = KrmTheme.Gray.textMuted)
                                        }
                                        // A positive dir shows "+" in the success color, a
                                        // negative dir shows the minus sign in the danger color,
                                        // and zero shows the bare quantity in dark gray.
                                        Text(
                                            (if (dir > 0) "+" else if (dir < 0) "−" else "") + StockLogic.qty(m.quantity),
                                            style = KrmTheme.bodyStrongFont,
                                            color = if (dir > 0) KrmTheme.success else if (dir < 0) KrmTheme.danger else KrmTheme.Gray.g900,
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
