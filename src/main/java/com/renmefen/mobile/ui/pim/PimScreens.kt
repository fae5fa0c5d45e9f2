/*
 * Shows the product and service catalogue as a searchable, filterable, paginated list and as a
 * per-item detail view, both fed by a PimRepository built from the AuthStore's current session.
 * The list screen keeps its state in remembered MutableState holders and passes them all to
 * loadPimList. The first load, search or filter changes, pull-to-refresh, retry and load-more all
 * go through that one function; load-more sets append so that pages add up instead of replacing
 * the list. The detail screen follows the same pattern through loadPimDetail, which also runs
 * again when the network comes back. Small mapping functions turn backend status, kind and
 * attribute codes into French labels and badge keys, and both screens use them.
 */
package com.renmefen.mobile.ui.pim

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
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.renmefen.mobile.data.ApiCacheBypass
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.data.SortOptionDto
import com.renmefen.mobile.ui.components.EmptyState
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmFacetBar
import com.renmefen.mobile.ui.components.KrmInfoRow
import com.renmefen.mobile.ui.components.KrmLoadMore
import com.renmefen.mobile.ui.components.KrmPageHeader
import com.renmefen.mobile.ui.components.KrmScaffold
import com.renmefen.mobile.ui.components.KrmScanButton
import com.renmefen.mobile.ui.components.KrmSearchBar
import com.renmefen.mobile.ui.components.KrmSection
import com.renmefen.mobile.ui.components.KrmSortMenuButton
import com.renmefen.mobile.ui.components.ListQuery
import com.renmefen.mobile.ui.components.KrmBadge
import com.renmefen.mobile.ui.components.ListControls
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.components.OnReconnect
import com.renmefen.mobile.ui.components.rememberListControls
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// === Catalogue (produits / services) =====================================
// Liste et détail du catalogue : désignation, référence, type et statut, relus en
// libellés client. Le détail expose aussi les caractéristiques et les indicateurs de
// complétude tels que renvoyés par le back.

private val PIM_FALLBACK_SORTS = listOf(
    SortOptionDto("updated", "Dernière modification"),
    SortOptionDto("name", "Nom"),
    SortOptionDto("sku", "Référence"),
)

/** Actions de l'en-tête du catalogue : menu de tri. */
@Composable
private fun PimListActions(lc: ListControls) = KrmSortMenuButton(lc, PIM_FALLBACK_SORTS)

/** Relit un statut de catalogue en libellé client. */
fun pimStatusLabel(s: String?): String? = when (s) {
    // Null and empty both give null, so listOfNotNull and the badge get no label; an unknown value
    // keeps its text with only the first character uppercased, e.g. "pending" → "Pending".
    null, "" -> null
    "active" -> "Actif"
    "draft" -> "Brouillon"
    "archived" -> "Archivé"
    "inactive" -> "Inactif"
    else -> s.replaceFirstChar { it.uppercase() }
}

/**
 * Clé de statut pour le badge commun [KrmStatusBadge] :
 * active→active, draft→draft, inactive→inactive, archived→cancelled (même
 * palette « Archivé »). Une autre valeur passe telle quelle ; `null` donne une clé vide.
 */
private fun pimStatusKey(s: String?): String = when (s) {
    "active" -> "active"
    "draft" -> "draft"
    "inactive" -> "inactive"
    "archived" -> "cancelled"
    else -> s ?: ""
}

/** Relit un type (kind) en libellé client. */
fun pimKindLabel(k: String?): String? = when (k) {
    // Same rule as for status: "bundle" → "Bundle", and a null or empty kind drops out of the list
    // subtitle.
    null, "" -> null
    "product" -> "Produit"
    "service" -> "Service"
    else -> k.replaceFirstChar { it.uppercase() }
}

/** Libellé lisible d'une caractéristique à partir de son code (snake/kebab → phrase). */
internal fun attributeLabel(code: String?): String {
    // A null code shows the dash placeholder, but an empty or separator-only code does not (see
    // below).
    if (code == null) return "—"
    // Trace: "net_weight-kg" → "net weight kg" → "Net weight kg"; "_" becomes " " and then trims
    // to "".
    val r = code.replace('_', ' ').replace('-', ' ').trim()
    // The empty case returns "" as it is, because replaceFirstChar has nothing to change.
    return if (r.isEmpty()) r else r.replaceFirstChar { it.uppercase() }
}

/**
 * Catalogue list: search bar with barcode scan, facets, sort menu, pull-to-refresh and a load-more
 * footer, each item opening the detail route.
 */
@Composable
fun PimListScreen(nav: NavController) {
    val store = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    val p = krmPrimary
    val session = store.session
    // The repository is rebuilt only when the session changes; with no session it is null, and
    // every loadPimList call then returns without touching any state.
    val repo = remember(session) { store.session?.let { PimRepository(it) } }

    val items = remember { mutableStateOf<List<PimProductItem>>(emptyList()) }
    val lc = rememberListControls(emptyArray())
    val query = remember { mutableStateOf("") }
    // Holds the last page the server reported; load-more asks for this value plus one.
    val page = remember { mutableStateOf(1) }
    val hasMore = remember { mutableStateOf(false) }
    val total = remember { mutableStateOf<Int?>(null) }
    // Starts true so the first frame shows the spinner instead of the empty state.
    val loading = remember { mutableStateOf(true) }
    val loadingMore = remember { mutableStateOf(false) }
    val refreshing = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    // Rechargement à chaque changement de recherche ou de filtres ; anti-rebond sur la
    // recherche saisie.
    LaunchedEffect(repo, query.value, lc.query) {
        // Debounce only while text is present, so clearing the search reloads at once.
        // LaunchedEffect cancels the running block when a key changes, so each keystroke restarts
        // the delay and only the value left after the pause is fetched.
        if (query.value.isNotEmpty()) delay(store.runtime.searchDebounce)
        // A full reload, page 1, replacing the list and taking in facets and sort options again.
        loadPimList(repo, lc, store, loadingMore, items, loading, error, query, page, hasMore, total)
    }

    KrmScaffold { inner ->
        Column(Modifier.fillMaxSize().padding(inner)) {
            KrmPageHeader(
                icon = Icons.Filled.Inventory2,
                title = "Catalogue",
                subtitle = if (loading.value && items.value.isEmpty()) "Produits et services" else "${total.value ?: items.value.size} article(s)",
                actions = { PimListActions(lc) },
            )
            // Recherche + scanner code-barres : le code lu alimente `query`, déclenchant
            // automatiquement le rechargement filtré.
            Row(
                Modifier.fillMaxWidth().padding(start = KrmTheme.spacing, end = 4.dp).padding(bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Each edit changes query.value, which is a key of the effect above, so typing
                // drives the reload.
                KrmSearchBar(query.value, { query.value = it }, Modifier.weight(1f), "Référence ou désignation…")
                KrmScanButton(
                    onCode = { code -> query.value = code },
                    onError = { error.value = it },
                    contentDescription = "Scanner une référence",
                )
            }
            // Facettes : les libellés de type et de statut passent par les relecteurs locaux.
            KrmFacetBar(
                controls = lc,
                valueLabel = { field, code ->
                    when (field) {
                        "kind" -> pimKindLabel(code)
                        "status" -> pimStatusLabel(code)
                        else -> null
                    }
                },
            )
            // The banner also appears above a list that is still showing items from an earlier
            // successful load.
            error.value?.let { KrmErrorBanner(it, Modifier.padding(horizontal = KrmTheme.spacing).padding(bottom = 8.dp)) }
            PullToRefreshBox(
                isRefreshing = refreshing.value,
                onRefresh = {
                    scope.launch(ApiCacheBypass) {
                        // The refreshing flag wraps the suspend call, so the indicator lasts as
                        // long as the request; loadPimList catches its own exceptions, so the flag
                        // is cleared after a failure too.
                        refreshing.value = true
                        loadPimList(repo, lc, store, loadingMore, items, loading, error, query, page, hasMore, total)
                        refreshing.value = false
                    }
                },
                modifier = Modifier.fillMaxSize(),
            ) {
            when {
                // The spinner replaces content only when nothing has loaded yet; reloads over
                // existing items keep the list visible.
                loading.value && items.value.isEmpty() -> Box(Modifier.fillMaxSize()) { KrmLoading() }
                // Title, hint and action are picked in priority order error > search > filters >
                // default. For example, search "abc" plus filters and no error gives "Aucun
                // résultat." and the reset-filters button.
                items.value.isEmpty() -> EmptyState(
                    when { error.value != null -> "Impossible de charger le catalogue."; query.value.isNotBlank() -> "Aucun résultat."; lc.query.hasFilters -> "Aucun article pour ces filtres."; else -> "Aucun article pour le moment." },
                    when { error.value != null -> "Vérifie ta connexion puis relance."; query.value.isNotBlank() -> "Élargis la recherche."; lc.query.hasFilters -> "Réinitialise les filtres."; else -> "Le catalogue produits apparaîtra ici." },
                ) { when { error.value != null -> TextButton(onClick = { scope.launch { loadPimList(repo, lc, store, loadingMore, items, loading, error, query, page, hasMore, total) } }) { Text("Réessayer", color = p) }; lc.query.hasFilters -> TextButton(onClick = { lc.query = ListQuery() }) { Text("Réinitialiser les filtres", color = p) } } }
                else -> LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(horizontal = KrmTheme.spacing, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Items are keyed by id; LazyColumn rejects duplicate keys, which is why
                    // loadPimList removes duplicate ids when pages overlap.
                    items(items.value, key = { it.id }) { item ->
                        val sub = listOfNotNull(item.sku, pimKindLabel(item.kind)).joinToString(" · ")
                        // The route carries only the id; the detail screen fetches the rest.
                        KrmCard(onClick = { nav.navigate("pim/${item.id}") }) {
                            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    Text(item.name ?: "Article", fontWeight = FontWeight.SemiBold, maxLines = 1)
                                    if (sub.isNotEmpty()) Text(sub, style = MaterialTheme.typography.bodySmall, color = KrmTheme.Gray.textMuted)
                                }
                                // Key and label come from separate mappings: "archived" gives
                                // badge key "cancelled" but the label "Archivé".
                                KrmBadge(pimStatusKey(item.status), pimStatusLabel(item.status))
                            }
                        }
                    }
                    // The footer is always the last row; its callback asks for the next page with
                    // append so the current items stay.
                    item {
                        KrmLoadMore(
                            hasMore = hasMore.value,
                            loadingMore = loadingMore.value,
                            loadedCount = items.value.size,
                            total = total.value,
                            label = "articles",
                            onLoadMore = { scope.launch { loadPimList(repo, lc, store, loadingMore, items, loading, error, query, page, hasMore, total, target = page.value + 1, append = true) } },
                        )
                    }
                }
            }
            }
        }
    }
}

/**
 * Charge la page `target` du catalogue. Sans `append`, la liste est remplacée ; avec `append`,
 * la page est CONCATÉNÉE (dédoublonnée par id). Les filtres/tri (controls) et la recherche
 * (query) sont re-transmis ; facettes et tri ne sont repris que hors `append`.
 */
internal suspend fun loadPimList(
    repo: PimRepository?, lc: ListControls, store: AuthStore,
    loadingMore: MutableState<Boolean>,
    items: MutableState<List<PimProductItem>>, loading: MutableState<Boolean>,
    error: MutableState<String?>, query: MutableState<String>,
    page: MutableState<Int>, hasMore: MutableState<Boolean>, total: MutableState<Int?>,
    target: Int = 1, append: Boolean = false,
) {
    // No repository means no request and no change to any state.
    val r = repo ?: return
    // When appending, only loadingMore is set. Otherwise loading is true only if the list is
    // empty, so a reload over shown items does not switch to the full-screen spinner.
    if (append) loadingMore.value = true else loading.value = items.value.isEmpty()
    // Clears the previous error so a successful retry hides the banner and the error empty state.
    error.value = null
    try {
        // A blank search is sent as null; the null positional arguments are parameters of list
        // this screen does not set, and lc.params() adds the chosen filters and sort.
        val resp = r.list(query.value.takeIf { it.isNotBlank() }, null, null, null, null, null, target, lc.params())
        // Example: shown ids [1,2,3], page returns [3,4] → [1,2,3,4]; distinctBy keeps the first
        // occurrence, so the item already shown wins. A null page list counts as empty.
        items.value = if (append) (items.value + (resp.items ?: emptyList())).distinctBy { it.id } else (resp.items ?: emptyList())
        // Facettes et tri ne viennent que d'un chargement complet : une page suivante du MÊME
        // jeu ne doit jamais les écraser.
        if (!append) lc.absorb(resp.facets, resp.sortOptions, resp.meta, resp.summary)
        // Falls back to the requested page when meta is missing; hasMore then becomes false, which
        // hides the load-more footer.
        page.value = resp.meta?.currentPage ?: target
        hasMore.value = resp.meta?.hasMore ?: false
        total.value = resp.meta?.total
    } catch (e: Exception) {
        // On failure, items, page, hasMore and total keep their previous values; only the error
        // text changes.
        error.value = store.errorText(e)
    }
    // Both flags are cleared whether the request succeeded or failed.
    loading.value = false; loadingMore.value = false
}

/**
 * Catalogue item detail for `id`: header card, type, basic information, then completeness,
 * variants and attributes sections shown only when non-empty.
 */
@Composable
fun PimDetailScreen(nav: NavController, id: Long) {
    val store = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    val p = krmPrimary
    val session = store.session
    // As in the list, a null session gives a null repository and loads do nothing.
    val repo = remember(session) { store.session?.let { PimRepository(it) } }

    // Keyed on id so that opening another item starts from null instead of showing the previous
    // article.
    val detail = remember(id) { mutableStateOf<PimProductDetail?>(null) }
    val loading = remember { mutableStateOf(true) }
    val refreshing = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    // Chargement du détail, rejoué à la reprise du réseau.
    LaunchedEffect(repo, id) {
        loadPimDetail(repo, id, store, error, detail, loading)
    }
    // Fetches the detail again when connectivity returns, using the same function as the first
    // load.
    OnReconnect { loadPimDetail(repo, id, store, error, detail, loading) }

    val d = detail.value
    // The title is the reference once loaded, or the generic word before and after a failed first
    // load.
    KrmScaffold(d?.sku ?: "Article", onBack = { nav.popBackStack() }) { inner ->
        PullToRefreshBox(
            isRefreshing = refreshing.value,
            onRefresh = {
                scope.launch(ApiCacheBypass) {
                    refreshing.value = true
                    loadPimDetail(repo, id, store, error, detail, loading)
                    refreshing.value = false
                }
            },
            modifier = Modifier.fillMaxSize().padding(inner),
        ) {
            when {
                // Spinner only while the first load is running and nothing has been shown yet.
                loading.value && d == null -> Box(Modifier.fillMaxSize()) { KrmLoading() }
                // Reached when loading finished without a detail, i.e. the first fetch failed.
                d == null -> Column(Modifier.fillMaxSize().padding(KrmTheme.spacing), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    // The reload button resets error and sets loading first, so the spinner branch
                    // shows while the new request runs.
                    EmptyState(icon = Icons.Filled.Inventory2, title = "Impossible de charger l'article.", action = { TextButton(onClick = { error.value = null; loading.value = true; scope.launch { loadPimDetail(repo, id, store, error, detail, loading) } }) { Text("Recharger", color = p) } })
                    // The server error text is shown under the empty state, not above it.
                    error.value?.let { KrmErrorBanner(it) }
                }
                else -> LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(KrmTheme.spacing),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    item {
                        KrmCard {
                            Text(d.name ?: "—", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
                            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                Text(d.sku ?: "—", style = MaterialTheme.typography.bodyMedium, color = KrmTheme.Gray.textMuted, modifier = Modifier.weight(1f))
                                KrmBadge(pimStatusKey(d.status), pimStatusLabel(d.status))
                            }
                        }
                    }
                    // pimKindLabel may return null for a missing kind, and that null goes to the
                    // row as it is.
                    item { KrmInfoRow("Type", pimKindLabel(d.kind)) }
                    item { KrmSection("Informations") { KrmInfoRow("Nom", d.name ?: "—"); KrmInfoRow("Référence", d.sku ?: "—") } }
                    // Complétude rendue par le back, relayée telle quelle.
                    d.completeness?.takeIf { it.isNotEmpty() }?.let { completeness ->
                        item {
                            // Each indicator label falls back from label to key to a generic word;
                            // values are shown as the server sent them.
                            KrmSection("Complétude") {
                                completeness.forEach { c ->
                                    KrmInfoRow(c.label ?: c.key ?: "Indicateur", c.value ?: "—")
                                }
                            }
                        }
                    }
                    // A variant's value is its pre-tax price in French format, e.g. 12.5 → "12,50
                    // € HT", or its reference when there is no price.
                    d.variants?.takeIf { it.isNotEmpty() }?.let { variants ->
                        item { KrmSection("Variantes") { variants.forEach { v -> KrmInfoRow(v.name ?: v.sku ?: "Variante", v.priceHt?.let { String.format(java.util.Locale.FRANCE, "%.2f € HT", it) } ?: v.sku) } } }
                    }
                    // Attribute codes are turned into readable labels by attributeLabel; a missing
                    // value shows a dash.
                    d.attributes?.takeIf { it.isNotEmpty() }?.let { pairs ->
                        item { KrmSection("Caractéristiques") { pairs.forEach { kv -> KrmInfoRow(attributeLabel(kv.code), kv.value ?: "—") } } }
                    }
                }
            }
        }
    }
}

/**
 * Unlike the list loader, this never sets loading to true itself; callers that want the spinner
 * set it first. A failed call keeps the previously shown detail and only sets the error, and
 * loading is cleared in both cases.
 */
private suspend fun loadPimDetail(repo: PimRepository?, id: Long, store: AuthStore, error: MutableState<String?>, detail: MutableState<PimProductDetail?>, loading: MutableState<Boolean>) {
    val r = repo ?: return
    error.value = null
    try { detail.value = r.show(id) }
    catch (e: Exception) { error.value = store.errorText(e) }
    loading.value = false
}
