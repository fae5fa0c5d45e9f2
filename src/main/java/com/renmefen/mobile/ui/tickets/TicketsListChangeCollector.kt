/*
 * Collects a Boolean flow that signals ticket changes. On each true value, it clears the
 * "tickets_changed" entry in the SavedStateHandle and reloads the list through loadTickets with
 * its default page arguments. It writes into the same Compose state objects the screen reads.
 * False values do nothing.
 */
package com.renmefen.mobile.ui.tickets

import androidx.compose.runtime.MutableState
import androidx.lifecycle.SavedStateHandle
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.ListControls
import kotlinx.coroutines.flow.FlowCollector

internal class TicketsListChangeCollector(
    private val handle: SavedStateHandle, private val repo: TicketRepository, private val store: AuthStore, private val lc: ListControls,
    private val loadingMoreState: MutableState<Boolean>, private val itemsState: MutableState<List<TicketItem>>, private val loadingState: MutableState<Boolean>, private val errorState: MutableState<String?>, private val statusState: MutableState<String>, private val priorityState: MutableState<String>, private val queryState: MutableState<String>, private val listCanState: MutableState<Map<String, Boolean>>, private val pageState: MutableState<Int>, private val lastPageState: MutableState<Int>, private val totalState: MutableState<Int?>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
                if (value) {
                    // The flag is reset before the suspending reload, so it counts as handled even
                    // if the load throws or is cancelled.
                    handle["tickets_changed"] = false
                    loadTickets(repo, store, lc, loadingMoreState, itemsState, loadingState, errorState, statusState, priorityState, queryState, listCanState, pageState, lastPageState, totalState)
                }
            }
}
