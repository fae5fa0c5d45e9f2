/*
 * A suspend function that passes every piece of the ticket list's state, unchanged and in the same
 * order, to loadTickets and adds no logic of its own.
 */
package com.renmefen.mobile.ui.tickets

import androidx.compose.runtime.MutableState

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.ListControls

private suspend fun TicketsListLoadEffect(
    repo: TicketRepository,
    store: AuthStore,
    lc: ListControls,
    loadingMore: MutableState<Boolean>,
    ticketItems: MutableState<List<TicketItem>>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    status: MutableState<String>,
    priority: MutableState<String>,
    query: MutableState<String>,
    listCan: MutableState<Map<String, Boolean>>,
    page: MutableState<Int>,
    lastPage: MutableState<Int>,
    total: MutableState<Int?>,
) {
    // Arguments are positional, so their order must match loadTickets exactly; swapping two
    // MutableState<String> values such as status and priority would still compile but filter on
    // the wrong field.
    loadTickets(
        repo,
        store,
        lc,
        loadingMore,
        ticketItems,
        loading,
        error,
        status,
        priority,
        query,
        listCan,
        page,
        lastPage,
        total,
    )
}
