package com.renmefen.mobile.ui.customers

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.ListControls

private suspend fun loadMoreCustomers(
    page: MutableState<Int>,
    repo: CustomerRepository,
    lc: ListControls,
    store: AuthStore,
    loadingMore: MutableState<Boolean>,
    items: MutableState<List<CustomerItem>>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    query: MutableState<String>,
    canCreate: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    total: MutableState<Int?>,
) {
    // Asks for the page after the current one, e.g. 2 when page.value is 1. page.value itself is
    // not changed here.
    val next = page.value + 1
    // Passes append = true and the next page number, which refresh never does.
    loadCustomers(
        repo,
        lc,
        store,
        loadingMore,
        items,
        loading,
        error,
        query,
        canCreate,
        page,
        hasMore,
        total,
        next,
        append = true,
    )
}
