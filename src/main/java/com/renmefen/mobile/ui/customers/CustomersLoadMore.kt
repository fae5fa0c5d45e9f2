/*
 * Pages the customer list. A footer composable launches a coroutine that requests the page after
 * the current one and adds it to the shown list. Neither function keeps state of its own: all
 * states come from the caller and go on to loadCustomers, and the footer reads loadingMore to
 * choose between a spinner and the button.
 */
package com.renmefen.mobile.ui.customers

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.components.ListControls
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun loadMoreCustomers(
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
    // The next page is derived from the current value before the call, so page 2 requests page 3.
    // Unlike the refresh path, it passes append = true instead of relying on loadCustomers'
    // defaults.
    val next = page.value + 1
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

/** Pied de liste « Charger plus » : indicateur pendant le chargement, sinon le bouton. */
@Composable
internal fun CustomersLoadMoreButton(
    scope: CoroutineScope,
    repo: CustomerRepository,
    lc: ListControls,
    store: AuthStore,
    loadingMore: MutableState<Boolean>,
    page: MutableState<Int>,
    items: MutableState<List<CustomerItem>>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    query: MutableState<String>,
    canCreate: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    total: MutableState<Int?>,
) {
    // The button is hidden while loadingMore is true. Its click launches the load in the caller's
    // scope, so the request is not tied to the button's composition.
    if (loadingMore.value) KrmLoading()
    else TextButton(onClick = {
        scope.launch { loadMoreCustomers(page, repo, lc, store, loadingMore, items, loading, error, query, canCreate, hasMore, total) }
    }) { Text("Charger plus") }
}
