/*
 * Builds the scrolling list of intervention rows inside a pull-to-refresh box, followed by footer
 * items chosen from shared state. The caller passes in the filtered rows plus mutable state
 * holders it owns. This class only reads loading, error, page and lastPage to pick the footers,
 * and hands the rest on to the load-more item, which may update them. Compose callers invoke it as
 * a BoxScope extension, which delegates to a private composable.
 */
package com.renmefen.mobile.ui.interventions

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.ListControls
import kotlinx.coroutines.CoroutineScope

/**
 * Holds no state of its own; every MutableState belongs to the caller and is shared by reference.
 */
internal class InterventionsListContent(
    private val shown: List<InterventionRow>,
    private val nav: NavController,
    private val lc: ListControls,
    private val canCreate: Boolean,
    private val scope: CoroutineScope,
    private val repo: InterventionRepository,
    private val store: AuthStore,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val query: MutableState<String>,
    private val status: MutableState<String>,
    private val page: MutableState<Int>,
    private val lastPage: MutableState<Int>,
    private val loadingMore: MutableState<Boolean>,
    private val items: MutableState<List<InterventionRow>>,
    private val listCan: MutableState<Map<String, Boolean>>,
    private val total: MutableState<Int?>,
) {
    // Contenu du PullToRefreshBox.
    @Composable
    operator fun BoxScope.invoke() {
        // The BoxScope receiver is not used further; it only lets this be called from within the
        // box's content.
        InterventionsListContent()
    }

    @Composable
    private fun InterventionsListContent() {
        // Remembered only on the plain inputs. The state holders are read through .value each time
        // the lambda runs, so it sees current values rather than ones captured when it was
        // remembered.
        val content: LazyListScope.() -> Unit =
            remember(
                shown,
                nav,
                lc,
                canCreate,
                scope,
                repo,
                store,
            ) {
                {
                    // Rows with an empty uuid fall back to a position-based key; for example, an
                    // empty uuid at index 3 becomes "row-3".
                    itemsIndexed(shown, key = { idx, row -> row.uuid.ifEmpty { "row-$idx" } }) { idx, row ->
                        InterventionRowItem(row = row, index = idx, nav = nav)
                    }
                    if (loading.value) {
                        item { InterventionsListLoadingIndicator() }
                    }
                    // The empty state needs all three conditions: not loading, no rows and no
                    // error, so it never shows beside the spinner or an error.
                    if (!loading.value && shown.isEmpty() && error.value == null) {
                        item {
                            InterventionsListEmptyState(
                                lc = lc,
                                canCreate = canCreate,
                                query = query,
                                status = status,
                            )
                        }
                    }
                    // For example, page 1 with lastPage 4 adds the load-more item, and it
                    // disappears once page reaches 4.
                    if (!loading.value && page.value < lastPage.value) {
                        item {
                            InterventionsListLoadMore(
                                scope = scope,
                                repo = repo,
                                lc = lc,
                                store = store,
                                loadingMore = loadingMore,
                                page = page,
                                lastPage = lastPage,
                                items = items,
                                loading = loading,
                                error = error,
                                status = status,
                                query = query,
                                listCan = listCan,
                                total = total,
                            )
                        }
                    }
                }
            }
        // The bottom padding leaves 96 dp of space after the last item.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 96.dp),
            content = content,
        )
    }
}
