/*
 * Shows a searchable, filterable, paged list of tickets and lets permitted users open a sheet to
 * create one. Compose state holds the current cards, the filters, the paging metadata and the
 * loading and error flags. The local load function fills that state from TicketRepository. Loads
 * start when a filter, the search or the session changes, on retry, refresh or load-more, after a
 * ticket is created, and when another screen sets the "tickets_changed" flag. ListEngineView draws
 * the list from this state and reports user actions back through callbacks.
 */
package com.renmefen.mobile.ui.tickets

import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavController
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.CanRule
import com.renmefen.mobile.ui.components.FilterDef
import com.renmefen.mobile.ui.components.KrmScaffold
import com.renmefen.mobile.ui.components.ListEngineView
import com.renmefen.mobile.ui.components.rememberListControls
import com.renmefen.mobile.ui.theme.krmPrimary
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Ticket list screen: builds the repository and list state, reloads on filter changes or when
// another screen flags "tickets_changed", and shows the add button and the new-ticket sheet.
@Composable
fun TicketsListScreen(nav: NavController) {
    val store = LocalAuthStore.current
    val primary = krmPrimary
    val scope = rememberCoroutineScope()
    // The repository is rebuilt only when the session changes and is null without one; load then
    // gets a null result, leaves the list unchanged and just clears the loading flags.
    val repo = remember(store.session) { store.session?.let { TicketRepository(it) } }

    var listCan by remember { mutableStateOf<Map<String, Boolean>?>(null) }
    // listCan stays null until the first successful load, so before then the decision uses only
    // the "create" key input absent and the store-wide "ticketing.create" permission.
    val canCreate = CanRule.resolve(listCan, "create", store.can("ticketing.create"))

    var items by remember { mutableStateOf(listOf<TicketItem>()) }
    var query by remember { mutableStateOf("") }
    var status by remember { mutableStateOf("") }
    var priority by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(true) }
    var loadingMore by remember { mutableStateOf(false) }
    var refreshing by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var page by remember { mutableStateOf(1) }
    var lastPage by remember { mutableStateOf(1) }
    var total by remember { mutableStateOf<Int?>(null) }
    var showNew by remember { mutableStateOf(false) }

    val c = rememberListControls()

    // Loads a ticket page through TicketRepository; with append the rows are added to the current list.
    suspend fun load(nextPage: Int = 1, append: Boolean = false) {
        // A load-more keeps any shown error and only sets loadingMore; a full load clears the
        // error and sets loading.
        if (append) loadingMore = true else { loading = true; error = null }
        val rt = store.runtime
        runCatching {
            repo?.listPage(
                page = nextPage, perPage = rt.perPage, search = query, status = status, priority = priority,
                sortField = c.sortBy, sortOrder = c.sortOrder
            )
        }.onSuccess { r ->
            if (r != null) {
                // With append, loading page 2 of 20 cards after page 1 of 20 gives 40 rows;
                // without it the list is replaced.
                items = if (append) items + r.cards else r.cards
                listCan = r.can
                // Page comes from the response meta, so load-more asks for meta.page + 1.
                page = r.meta.page; lastPage = r.meta.lastPage; total = r.meta.total
            }
        }.onFailure { if (it is CancellationException) throw it; error = it.message ?: "Failed to load tickets" }
        loading = false; loadingMore = false
    }

    // Any change in these keys cancels the running delay or load and starts over.
    LaunchedEffect(repo, query, status, priority, c.query) {
        // The delay runs only while search text exists, so only a pause after the last keystroke
        // triggers the request; clearing the search reloads at once.
        if (query.isNotEmpty()) delay(store.runtime.searchDebounce)
        load()
    }
    val backStack = remember(nav) { nav.currentBackStackEntry?.savedStateHandle }
    // Watches the current back stack entry's saved state, which another screen sets to true to ask
    // for a reload.
    LaunchedEffect(backStack) {
        backStack?.getStateFlow("tickets_changed", false)?.collect { changed ->
            if (changed) {
                // The flag is reset before reloading so the same true value does not trigger
                // another reload.
                backStack["tickets_changed"] = false
                load()
            }
        }
    }

    // priority filter applied client-side here.
    val shown = remember(items, priority) { if (priority.isEmpty()) items else items.filter { it.priority == priority } }

    KrmScaffold(
        actions = {
            if (canCreate) {
                // The add button appears only when canCreate resolved to true.
                FloatingActionButton(onClick = { showNew = true }, shape = CircleShape, containerColor = primary, contentColor = Color.White) { Icon(Icons.Filled.Add, "New ticket") }
            }
        },
    ) {
        // Load-more appends the next page, and refresh wraps a full reload in the refreshing flag.
        ListEngineView(
            controls = c, query = query, onQuery = { query = it }, searchPlaceholder = "Search tickets…",
            filters = listOf(
                FilterDef("Status", status, setOf("", "open", "in_progress", "on_hold", "resolved", "closed"),
                    labels = mapOf("" to "Status: All", "open" to "Open", "in_progress" to "In Progress", "on_hold" to "On Hold", "resolved" to "Resolved", "closed" to "Closed")) { status = it },
                FilterDef("Priority", priority, setOf("", "low", "medium", "high", "urgent"),
                    labels = mapOf("" to "Priority: All", "low" to "Low", "medium" to "Medium", "high" to "High", "urgent" to "Urgent")) { priority = it },
            ),
            sortBy = c.sortBy, onSortBy = { c.sortBy = it },
            cards = shown, loading = loading, error = error,
            page = page, lastPage = lastPage, loadingMore = loadingMore, total = total,
            onRetry = { scope.launch { load() } },
            onLoadMore = { scope.launch { load(page + 1, append = true) } },
            refreshing = refreshing,
            onRefresh = { scope.launch { refreshing = true; load(); refreshing = false } },
            onCardClick = { nav.navigate("tickets/${it.id}") },
        )
    }

    if (showNew) {
        // Falls back to the first card that carries a searchCustomers permission when the list map
        // gives none; contacts have no such fallback and may be null.
        val searchCustomers = listCan?.get("search_customers") ?: items.firstNotNullOfOrNull { it.can?.searchCustomers }
        val searchContacts = listCan?.get("search_contacts")
        TicketNewSheet(
            onDismiss = { showNew = false },
            onCreated = { created ->
                showNew = false
                scope.launch {
                    // Reloads before opening the new ticket so the list already holds it when the
                    // user returns.
                    load()
                    nav.navigate("tickets/${created.id}")
                }
            },
            searchCustomers = searchCustomers,
            searchContacts = searchContacts,
        )
    }
}
