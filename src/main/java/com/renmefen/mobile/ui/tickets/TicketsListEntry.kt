/*
 * Shows the ticket list screen, which is built only when the auth store has a session. All list
 * state lives in MutableState holders created here and passed by reference to loadTickets,
 * TicketsListChangeCollector, TicketsListScreenContent and onTicketCreated, so those helpers read
 * and write the same values. Loads run again when the search, the status or priority filter, or
 * the list controls' query changes. They also run when another screen sets "tickets_changed" on
 * this entry's saved state, and when a ticket is created from the sheet.
 */
package com.renmefen.mobile.ui.tickets

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.navigation.NavController
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.CanRule
import com.renmefen.mobile.ui.components.KrmScaffold
import com.renmefen.mobile.ui.components.rememberListControls
import kotlinx.coroutines.delay

/** Liste des tickets : recherche, filtres statut et priorité, tri, pages, création. */
@Composable
fun TicketsListScreen(nav: NavController) {
    val store = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    // With no session the repository is null and the screen returns before composing anything. It
    // is rebuilt whenever the session changes.
    val repo = remember(store.session) { store.session?.let { TicketRepository(it) } } ?: return
    val lc = rememberListControls(arrayOf("status", "priority"))
    val items = remember { mutableStateOf<List<TicketItem>>(emptyList()) }
    val query = remember { mutableStateOf("") }
    val status = remember { mutableStateOf("") }
    val priority = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(true) }
    val loadingMore = remember { mutableStateOf(false) }
    val refreshing = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val page = remember { mutableStateOf(1) }
    val lastPage = remember { mutableStateOf(1) }
    val total = remember { mutableStateOf<Int?>(null) }
    val listCan = remember { mutableStateOf<Map<String, Boolean>>(emptyMap()) }
    val showNew = remember { mutableStateOf(false) }
    val canCreate = CanRule.resolve(listCan.value, "create", store.can("ticketing.create"))

    // Any key change cancels the running effect, so the search delay restarts on each keystroke.
    // An empty query reloads at once.
    LaunchedEffect(repo, query.value, status.value, priority.value, lc.query) {
        if (query.value.isNotEmpty()) delay(store.runtime.searchDebounce)
        loadTickets(repo, store, lc, loadingMore, items, loading, error, status, priority, query, listCan, page, lastPage, total)
    }
    // Un autre écran positionne « tickets_changed » pour demander un rechargement.
    val handle = remember(nav) { nav.currentBackStackEntry?.savedStateHandle }
    LaunchedEffect(handle) {
        handle?.getStateFlow("tickets_changed", false)?.collect(
            TicketsListChangeCollector(handle, repo, store, lc, loadingMore, items, loading, error, status, priority,
                query, listCan, page, lastPage, total)
        )
    }

    KrmScaffold { padding ->
        TicketsListScreenContent(padding, items.value, lc, loading, total, query, status, items, priority, error, scope,
            repo, store, refreshing, loadingMore, listCan, page, lastPage, nav, canCreate, showNew)
    }

    // The sheet stays open while showNew is true. Dismissing it clears the flag.
    if (showNew.value) {
        TicketNewSheet(
            onDismiss = { showNew.value = false },
            onCreated = { c ->
                onTicketCreated(nav, scope, showNew, repo, store, lc, loadingMore, items, loading, error, status,
                    priority, query, listCan, page, lastPage, total, c)
            },
            serverCanSearchCustomers = listCan.value["search_customers"],
            serverCanSearchContacts = listCan.value["search_contacts"],
        )
    }
}
