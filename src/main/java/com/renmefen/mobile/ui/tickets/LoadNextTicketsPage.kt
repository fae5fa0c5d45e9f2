/*
 * Loads the next page of tickets by calling loadTickets with a target one past the current page
 * and append set to true. This adds the results to the existing list instead of replacing it, and
 * every Compose state object is passed straight through.
 */
package com.renmefen.mobile.ui.tickets

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.ListControls

internal suspend fun loadNextTicketsPage(
    pageState: MutableState<Int>,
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
    lastPageState: MutableState<Int>,
    totalState: MutableState<Int?>,
) {
    val page by pageState
    // page is read once, before the call. With pageState at 3, this requests page 4, whatever
    // loadTickets later writes to pageState.
    loadTickets(repo, store, lc, loadingMoreState, itemsState, loadingState, errorState, statusState, priorityState, queryState, listCanState, pageState, lastPageState, totalState, target = page + 1, append = true)
}
