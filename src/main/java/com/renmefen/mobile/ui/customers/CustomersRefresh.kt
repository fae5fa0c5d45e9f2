/*
 * Reloads the customer list with loadCustomers' default request, raising a refreshing flag before
 * the call and clearing it after the call returns.
 */
package com.renmefen.mobile.ui.customers

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.ListControls

private suspend fun refreshCustomers(
    refreshing: MutableState<Boolean>,
    repo: CustomerRepository,
    lc: ListControls,
    store: AuthStore,
    loadingMore: MutableState<Boolean>,
    items: MutableState<List<CustomerItem>>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    query: MutableState<String>,
    canCreate: MutableState<Boolean>,
    page: MutableState<Int>,
    hasMore: MutableState<Boolean>,
    total: MutableState<Int?>,
) {
    refreshing.value = true
    // No page or append argument is given here, unlike loadMoreCustomers, which passes the next
    // page and append = true.
    loadCustomers(repo, lc, store, loadingMore, items, loading, error, query, canCreate, page, hasMore, total)
    refreshing.value = false
}
