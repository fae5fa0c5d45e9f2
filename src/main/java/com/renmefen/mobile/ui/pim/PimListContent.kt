/*
 * Renders a scrolling product list whose rows open the route "pim/<id>", followed by status rows
 * picked from the loading, error, query and paging flags passed in. The caller owns all of this
 * state, and the only action taken here is launching loadPage on the given scope when the footer
 * asks for more.
 */
package com.renmefen.mobile.ui.pim

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.ListControls
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

@Composable
private fun PimListContent(
    nav: NavController, primary: Long,
    lc: ListControls, scope: CoroutineScope,
    repo: PimRepository, store: AuthStore,
    items: List<PimProductItem>,
    loading: Boolean, error: String?,
    query: String, hasMore: Boolean, loadingMore: Boolean,
    page: Int, total: Int, loadPage: suspend (Int, Boolean) -> Unit
) {
    LazyColumn(Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 24.dp)
    ) {
        // Rows are keyed by id so they keep their identity across reloads; missing fields fall
        // back to the id, "-", "draft" and 0, so a completeness of 87.6 shows as 88.
        items(items, key = { it.id }) { it ->
            PimItemCard(primary, it.name ?: it.id,
                it.sku ?: "-",
                it.gtin ?: "-",
                it.status ?: "draft",
                it.completeness?.roundToInt() ?: 0,
                it.imageUrl,
                onClick = { nav.navigate("pim/${it.id}") }
            )
        }
        // The skeleton shows only on a first load; once items exist, later loads appear in the
        // footer instead.
        if (loading && items.isEmpty()) item { PimSkeletonList(rows = 5) }
        // An error hides the empty state, and its wording depends on whether a search term is set.
        if (!loading && items.isEmpty() && error == null) {
            item {
                PimEmpty(
                    title = if (query.isBlank()) "Aucun produit" else "Aucun resultat",
                    subtitle = if (query.isBlank()) "Clique sur + pour creer ton premier produit" else "Essaie un autre terme",
                    icon = Icons.Outlined.Inventory2,
                    lc = lc
                )
            }
        }
        if (hasMore && items.isNotEmpty()) {
            item {
                // Passes the current page unchanged with true; which page is then fetched is
                // decided inside loadPage.
                LoadingMoreFooter(loading = loadingMore, onLoadMore = {
                    scope.launch { loadPage(page, true) }
                })
            }
        }
    }
}
