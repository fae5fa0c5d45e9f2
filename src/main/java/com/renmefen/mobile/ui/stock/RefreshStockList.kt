/*
 * Reloads the stock list for pull-to-refresh by wrapping one loadStockList call between setting
 * and clearing the refreshing flag, which callers observe as the indicator's state.
 */
package com.renmefen.mobile.ui.stock

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.ListControls

/** Rafraîchissement : recharge la liste (page et mode par défaut) en signalant l'état refreshing. */
internal suspend fun refreshStockList(
    refreshing: MutableState<Boolean>,
    repo: StockRepository,
    lc: ListControls,
    store: AuthStore,
    loadingMore: MutableState<Boolean>,
    items: MutableState<List<StockItemRow>>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    query: MutableState<String>,
    alertOnly: MutableState<Boolean>,
    page: MutableState<Int>,
    hasMore: MutableState<Boolean>,
    total: MutableState<Int?>,
) {
    // The flag is set before the suspending load, so the indicator stays visible for the whole
    // fetch.
    refreshing.value = true
    // This call omits the page number and the append argument, so loadStockList falls back to its
    // own defaults for both.
    loadStockList(repo, lc, store, loadingMore, items, loading, error, query, alertOnly, page, hasMore, total)
    // This line runs only once loadStockList returns normally.
    refreshing.value = false
}
