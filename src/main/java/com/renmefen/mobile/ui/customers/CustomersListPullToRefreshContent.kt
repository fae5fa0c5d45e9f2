/*
 * Draws the customer list and its status rows from state objects that the caller creates and
 * passes in. Reading each state's value during composition makes the list redraw whenever the
 * loading, paging or error flags change. Each row opens its customer's detail route. The load-more
 * row receives the same states, so the pages it loads flow back into this list.
 */
package com.renmefen.mobile.ui.customers

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.ListControls

import kotlinx.coroutines.CoroutineScope

// Content of the pull-to-refresh box: the customer list plus loading, empty and load-more rows.
internal class CustomersListPullToRefreshContent(
    private val nav: NavController,
    private val controls: ListControls,
    private val scope: CoroutineScope,
    private val repository: CustomerRepository,
    private val store: AuthStore,
    private val itemsState: MutableState<List<CustomerItem>>,
    private val loadingState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val queryState: MutableState<String>,
    private val hasMoreState: MutableState<Boolean>,
    private val loadingMoreState: MutableState<Boolean>,
    private val pageState: MutableState<Int>,
    private val canCreateState: MutableState<Boolean>,
    private val totalState: MutableState<Int?>,
) {
    @Composable
    operator fun invoke(pullToRefreshBox: BoxScope) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                bottom = 24.dp,
            ),
        ) {
            // Keys must be unique, because LazyColumn rejects duplicates. Keying by uuid keeps
            // each row's identity stable when the list is reloaded or extended.
            items(
                items = itemsState.value,
                key = { it.uuid },
            ) { customer ->
                CustomerRow(customer) { nav.navigate("customers/${customer.uuid}") }
            }
            // The spinner appears only while the list is empty, so a refresh with items already
            // shown keeps those rows visible.
            if (loadingState.value && itemsState.value.isEmpty()) {
                item {
                    CircularProgressIndicator()
                }
            }
            // If an error is set, this row is suppressed, so an empty list with an error shows
            // neither a spinner nor an empty-state row.
            if (!loadingState.value && itemsState.value.isEmpty() && errorState.value == null) {
                item {
                    // This builds the empty-state content and calls it right away inside this
                    // item.
                    CustomersEmptyState(controls, queryState)(this)
                }
            }
            // Both conditions must hold, so when hasMore is true but no items are loaded, no
            // button appears.
            if (hasMoreState.value && itemsState.value.isNotEmpty()) {
                item {
                    CustomersLoadMoreButton(scope, repository, controls, store, loadingMoreState, pageState, itemsState, loadingState, errorState, queryState, canCreateState, hasMoreState, totalState)
                }
            }
        }
    }
}
