/*
 * Loads the next page of the stock list by passing every piece of screen state to loadStockList
 * with append set to true.
 */
package com.renmefen.mobile.ui.stock

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.ListControls

/** Charge la page suivante (page + 1) en mode ajout aux items. */
internal suspend fun loadNextStockPage(
    page: MutableState<Int>,
    repo: StockRepository,
    lc: ListControls,
    store: AuthStore,
    loadingMore: MutableState<Boolean>,
    items: MutableState<List<StockItemRow>>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    query: MutableState<String>,
    alertOnly: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    total: MutableState<Int?>,
) {
    // Only the next page number is computed here, and page itself is not written. For example,
    // page 2 gives a request for page 3.
    val next = page.value + 1
    loadStockList(repo, lc, store, loadingMore, items, loading, error, query, alertOnly, page, hasMore, total, next, append = true)
}
