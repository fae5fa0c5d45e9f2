/*
 * Reloads the profitability data through loadProfitability and raises a refreshing flag while the
 * load runs. Every state holder is passed through unchanged.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.SortOptionDto

suspend fun refreshProfitability(
    refreshing: MutableState<Boolean>,
    repo: AffaireRepository, store: AuthStore,
    items: MutableState<List<ProfitRow>>, loading: MutableState<Boolean>,
    error: MutableState<String?>, query: MutableState<String>,
    status: MutableState<String>, sort: MutableState<String>,
    dir: MutableState<String>, manager: MutableState<String?>,
    managerIds: MutableState<Map<String, Long>>, totals: MutableState<ProfitTotals?>,
    sortOptions: MutableState<List<SortOptionDto>>,
) {
    // The flag is set before the suspending call, so it stays true for the whole load.
    refreshing.value = true
    loadProfitability(
        repo, store, items, loading, error, query, status, sort, dir,
        manager, managerIds, totals, sortOptions,
    )
    // The flag is cleared only once loadProfitability has returned normally.
    refreshing.value = false
}
