package com.renmefen.mobile.ui.customers

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.ui.components.ListControls

/** Loads one page of customers for export; returns the items and whether more pages follow. */
private suspend fun loadAllCustomers(
    repo: CustomerRepository,
    controls: ListControls,
    query: MutableState<String>,
    page: Int,
): Pair<List<CustomerItem>, Boolean> {
    // Whitespace-only text counts as no search.
    val q = query.value.ifBlank { null }
    val r = repo.list(search = q, page = page, perPage = 100, extra = controls.params())
    // Missing items or meta read as an empty page with no more pages.
    return (r.items ?: emptyList()) to (r.meta?.hasMore ?: false)
}
