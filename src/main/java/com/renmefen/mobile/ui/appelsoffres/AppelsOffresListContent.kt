/*
 * Renders the tender rows from state held by the caller, shows a spinner during the first load and
 * an empty message when nothing loaded without an error, and offers a footer that fetches the next
 * page of 25 and appends it. All state arrives as MutableState holders. Reads go through delegates
 * so the list recomposes on change, and the footer writes the items, page, hasMore, total and
 * error back into the same holders.
 */
package com.renmefen.mobile.ui.appelsoffres

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.ListControls
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import com.renmefen.mobile.ui.components.KrmEmptyState
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.theme.KrmTheme

// Content of the pull-to-refresh box: the tender list, its loading/empty states and the "load more" footer.
@Composable
internal fun BoxScope.AppelsOffresListContent(
    nav: NavController,
    lc: ListControls,
    scope: CoroutineScope,
    repo: AppelOffreRepository,
    store: AuthStore,
    itemsState: MutableState<List<AoItem>>,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    queryState: MutableState<String>,
    filterState: MutableState<String>,
    hasMoreState: MutableState<Boolean>,
    loadingMoreState: MutableState<Boolean>,
    pageState: MutableState<Int>,
    archivedState: MutableState<Boolean>,
    mineState: MutableState<Boolean>,
    listCanState: MutableState<Map<String, Boolean>>,
    totalState: MutableState<Int?>
) {
    // These delegates are read at composition, so the click handler below captures the page,
    // items, query, filter and archived values from the last recomposition. Only mineState is read
    // when the request actually runs.
    val items by itemsState
    val loading by loadingState
    val error by errorState
    val query by queryState
    val filter by filterState
    val hasMore by hasMoreState
    val loadingMore by loadingMoreState
    val page by pageState
    val archived by archivedState

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 24.dp)
    ) {
        // Lazy keys must be unique, so the uuid key relies on the distinctBy applied when a page
        // is appended.
        items(items, key = { it.uuid }) { item ->
            AoRow(item) { nav.navigate("appels_offres/${item.uuid}") }
        }
        // The spinner shows only while nothing is listed yet, so reloading a list that already has
        // rows keeps those rows visible.
        if (loading && items.isEmpty()) {
            item { KrmLoading(message = "Chargement des appels d'offres") }
        }
        // A non-null error suppresses the empty message, so an error is not presented as "no
        // results".
        if (!loading && items.isEmpty() && error == null) {
            item {
                // Search text, the status filter and the ListControls filters all count as filters
                // and switch the wording of the empty message.
                val hasFilters = query.isNotBlank() || filter.isNotBlank() || lc.query.hasFilters
                KrmEmptyState(
                    title = if (hasFilters) "Aucun appel d'offres ne correspond" else "Aucun appel d'offres trouvé",
                    message = if (hasFilters) "Ajustez les filtres ou la recherche." else "Créez un nouvel appel d'offres depuis la vue web."
                )
            }
        }
        if (hasMore && items.isNotEmpty()) {
            item {
                // While a page is loading, the button gives way to the spinner at the bottom,
                // which prevents a second click from requesting the same page in parallel.
                if (!loadingMore) {
                    OutlinedButton(
                        onClick = {
                            scope.launch {
                                loadingMoreState.value = true
                                // For example, a captured page of 2 requests page 3.
                                val nextPage = page + 1
                                try {
                                    // This request uses a page size of 25, unlike the export's
                                    // 100, and here a blank status is sent as null.
                                    val res = repo.list(
                                        search = query.takeIf { it.isNotBlank() },
                                        status = filter.takeIf { it.isNotBlank() },
                                        page = nextPage,
                                        perPage = 25,
                                        showArchived = archived,
                                        managerId = if (mineState.value) store.userId else null,
                                        extra = lc.params()
                                    )
                                    val newItems = res.items ?: emptyList()
                                    // Pages are appended in arrival order; an item already loaded is kept once.
                                    itemsState.value = (items + newItems).distinctBy { it.uuid }
                                    // The page is taken from the server's currentPage when
                                    // present, otherwise from the page that was requested.
                                    pageState.value = res.meta?.currentPage ?: nextPage
                                    // The same fallback as the export applies: lastPage 4 with
                                    // currentPage 3 gives true, and a response with no meta gives
                                    // false, which hides the footer.
                                    hasMoreState.value = res.meta?.hasMore
                                        ?: ((res.meta?.lastPage ?: nextPage) > (res.meta?.currentPage ?: nextPage))
                                    // The total changes only when the server reports one,
                                    // otherwise the previous count stays.
                                    res.meta?.total?.let { totalState.value = it }
                                    errorState.value = null
                                } catch (e: Exception) {
                                    // On failure the items, page and hasMore stay unchanged, so
                                    // pressing the button again retries the same page.
                                    errorState.value = e.message ?: "Erreur lors du chargement"
                                } finally {
                                    // Runs after both success and failure, so the button always
                                    // comes back.
                                    loadingMoreState.value = false
                                }
                            }
                        },
                        modifier = Modifier.fillMaxWidth().padding(horizontal = KrmTheme.spacing, vertical = 8.dp)
                    ) { Text("Charger encore") }
                } else {
                    Box(modifier = Modifier.fillMaxWidth().padding(KrmTheme.spacing), contentAlignment = Alignment.Center) { KrmLoading() }
                }
            }
        }
    }
}
