/*
 * Fetches up to five open tickets for the home card into caller-owned state.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.tickets.TicketItem
import com.renmefen.mobile.ui.tickets.TicketRepository

internal suspend fun loadTicketsListHomeCard(store: AuthStore, items: MutableState<List<TicketItem>>) {
  val session = store.session
  if (session == null) {
    return
  }
  val repo = TicketRepository(session)
  // Any exception from the fetch is caught and turns into an empty list. With no session the state
  // keeps its previous value.
  val it = runCatching { repo.list("open", perPage = 5).items }.getOrNull()
  items.value = it ?: emptyList()
}
