/*
 * Reloads the ticket list and raises a refreshing flag around the load. loadTickets is called
 * without target or append arguments, so its defaults apply.
 */
package com.renmefen.mobile.ui.tickets

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.ListControls

internal suspend fun refreshTickets(
    refreshingState: MutableState<Boolean>,
    repo: TicketRepository,
    store: AuthStore,
    lc: ListControls,
    loadingMoreState: MutableState<Boolean>,
    itemsState: MutableState<List<TicketItem>>,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    statusState: MutableState<String>,
    priorityState: MutableState<String>,
    queryState: MutableState<String>,
    listCanState: MutableState<Map<String, Boolean>>,
    pageState: MutableState<Int>,
    lastPageState: MutableState<Int>,
    totalState: MutableState<Int?>,
) {
    // This is set before the suspending call, so the flag stays true for the whole load.
    refreshingState.value = true

    loadTickets(repo, store, lc, loadingMoreState, itemsState, loadingState, errorState, statusState, priorityState, queryState, listCanState, pageState, lastPageState, totalState)

    // There is no finally block, so the flag is cleared only when loadTickets returns without
    // throwing.
    refreshingState.value = false
}
