/*
 * Renders the tender list screen body as one Compose column: a header whose subtitle reflects load
 * state, count and sort, then a search bar, a row of status and scope chips, a facet bar, an
 * optional error banner, and a pull-to-refresh list. Screen state is passed in as MutableState
 * holders. This class reads them to draw and writes them from the search and chip callbacks. The
 * same holders go to AppelsOffresHeaderActions, AppelsOffresRefreshAction and
 * AppelsOffresListContent, so all parts work on one shared set of values. Counts, ordered facets
 * and sort options arrive ready-made and are only formatted here.
 */
package com.renmefen.mobile.ui.appelsoffres

import android.content.Context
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
import androidx.compose.material.icons.filled.FactCheck
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.data.ApiCacheBypass
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.FacetDto
import com.renmefen.mobile.data.SortOptionDto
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
 * Bloc de mise en page du contenu (en-tête, barre de recherche, chips, banners et liste pull-to-refresh).
 */
internal class AppelsOffresListScreenContent(
    private val sorts: List<SortOptionDto>,
    private val sortKey: String,
    private val controls: ListControls,
    private val scope: CoroutineScope,
    private val repository: AppelOffreRepository,
    private val store: AuthStore,
    private val loading: MutableState<Boolean>,
    private val items: MutableState<List<AoItem>>,
    private val total: MutableState<Int?>,
    private val canCreate: Boolean,
    private val nav: NavController,
    private val context: Context,
    private val creating: MutableState<Boolean>,
    private val exporting: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val filter: MutableState<String>,
    private val query: MutableState<String>,
    private val archived: MutableState<Boolean>,
    private val mine: MutableState<Boolean>,
    private val facets: List<FacetDto>,
    private val openCount: Int,
    private val allCount: Int,
    private val orderedFacets: List<FacetDto>,
    private val refreshing: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val listCan: MutableState<Map<String, Boolean>>,
    private val page: MutableState<Int>,
    private val hasMore: MutableState<Boolean>,
) {
    /**
     * The invoke operator lets a built instance be called like a composable, as content(padding).
     * The opt-in is needed because PullToRefreshBox is experimental Material3 API.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke(padding: PaddingValues) {
                // The incoming scaffold padding is applied to the whole column, so every child
                // below is laid out inside it.
                Column(modifier = Modifier.fillMaxSize().padding(padding)) {
                    KrmPageHeader(
                        icon = Icons.Filled.FactCheck,
                        title = "Appels d'offres",
                        subtitle = when {
                            // Branches are tried in order. The loading message shows only while
                            // nothing has been loaded yet. If loading is true but 5 items are
                            // already shown, the second branch wins and the count stays visible.
                            loading.value && items.value.isEmpty() -> "Dossiers en cours de réponse"
                            // Once items exist, the subtitle shows the count and the active sort.
                            // The sort label is looked up by sortKey in sorts, and the raw key is
                            // shown when no option matches.
                            items.value.isNotEmpty() -> {
                                // The server total is preferred. When it is null, the count falls
                                // back to the loaded items, so 20 loaded items with no total shows
                                // "20 appel(s) d'offres".
                                val n = total.value ?: items.value.size
                                "$n appel(s) d'offres · tri : ${sorts.firstOrNull { it.key == sortKey }?.label ?: sortKey}"
                            }
                            else -> "Aucun appel d'offre"
                        },
                        actions = {
                            AppelsOffresHeaderActions(
                                canCreate = canCreate,
                                store = store,
                                nav = nav,
                                repo = repository,
                                scope = scope,
                                lc = controls,
                                context = context,
                                creating = creating,
                                exporting = exporting,
                                error = error,
                                filter = filter,
                                query = query,
                                archived = archived,
                                mine = mine,
                            )
                        },
                    )
                    // Every keystroke is written straight into query, with no delay or trimming at
                    // this level.
                    KrmSearchBar(
                        query = query.value,
                        onQueryChange = { query.value = it },
                        modifier = Modifier.padding(horizontal = KrmTheme.spacing).padding(bottom = 8.dp),
                        placeholder = "Rechercher (code, objet, référence, ville)…",
                    )
                    // Filtre statut via chips : `filter` vaut "__open__" (dossiers ouverts), "" (tout)
                    // ou une clé de statut.
                    Row(
                        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
                            .padding(horizontal = KrmTheme.spacing).padding(bottom = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Raccourcis « Ouverts » et « Tous » ; les comptes ne s'affichent que si des
                        // facettes sont disponibles.
                        KrmChip(
                            label = if (facets.isEmpty()) "Ouverts" else "Ouverts ($openCount)",
                            selected = filter.value == "__open__",
                            onClick = { filter.value = "__open__" },
                        )
                        // The empty string means no status filter. These chips and the facet chips
                        // below all compare against the single filter value, so choosing one
                        // deselects the others.
                        KrmChip(
                            label = if (facets.isEmpty()) "Tous" else "Tous ($allCount)",
                            selected = filter.value == "",
                            onClick = { filter.value = "" },
                        )
                        // « Mes dossiers » : affiché seulement pour un utilisateur connecté (userId présent).
                        if (store.userId != null) {
                            // mine is toggled independently of filter, so it combines with any
                            // status chip.
                            KrmChip(label = "Mes dossiers", selected = mine.value, onClick = { mine.value = !mine.value })
                        }
                        // archived is also an independent toggle and can be combined with both the
                        // status filter and mine.
                        KrmChip(label = "Archivés inclus", selected = archived.value, onClick = { archived.value = !archived.value })
                        // One chip is drawn per facet, in the order of orderedFacets as supplied
                        // by the caller.
                        orderedFacets.forEach { facet ->
                            val statusKey = facet.key
                            // A facet without its own label falls back to aoStatusLabel on its
                            // key.
                            val statusLabel = facet.label ?: aoStatusLabel(facet.key)
                            // A missing count is shown as 0, so the chip still reads "Label (0)"
                            // rather than omitting the number.
                            val count = facet.count ?: 0
                            KrmChip(
                                label = "$statusLabel ($count)",
                                selected = filter.value == statusKey,
                                onClick = { filter.value = statusKey },
                            )
                        }
                    }
                    // Barre de tris et de facettes ; le statut est omis, déjà couvert par les chips ci-dessus.
                    KrmFacetBar(
                        controls = controls,
                        hidden = setOf("status"),
                    )
                    // The banner is composed only while error holds a message, and it disappears
                    // as soon as error is set back to null.
                    error.value?.let { msg -> KrmErrorBanner(msg, modifier = Modifier.padding(horizontal = KrmTheme.spacing).padding(bottom = 8.dp)) }
                    // Pull-to-refresh : relance le chargement de la liste en contournant le cache.
                    PullToRefreshBox(
                        isRefreshing = refreshing.value,
                        onRefresh = {
                            scope.launch(ApiCacheBypass) {
                                // A new refresh action is built on every pull and invoked with the
                                // launched coroutine's own scope. Because it runs under
                                // ApiCacheBypass, that marker is part of the coroutine context
                                // seen by the calls inside. The state holders are passed by
                                // position, so their order must match the action's parameter
                                // order.
                                AppelsOffresRefreshAction(refreshing, repository, store, controls, loadingMore, items, loading, error, filter, query, archived, mine, listCan, page, hasMore, total)(this)
                            }
                        },
                        modifier = Modifier.fillMaxSize(),
                    ) {
                        // The list receives the same state holders as the header actions and the
                        // refresh action, so paging, permissions and totals it writes are what the
                        // header and chips read on the next recomposition.
                        AppelsOffresListContent(
                            nav = nav,
                            lc = controls,
                            scope = scope,
                            repo = repository,
                            store = store,
                            itemsState = items,
                            loadingState = loading,
                            errorState = error,
                            archivedState = archived,
                            mineState = mine,
                            filterState = filter,
                            queryState = query,
                            loadingMoreState = loadingMore,
                            pageState = page,
                            hasMoreState = hasMore,
                            listCanState = listCan,
                            totalState = total,
                        )
                    }
                }
    }
}
