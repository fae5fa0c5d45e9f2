/*
 * Shows agenda events from a repository built on the current session, fetched from the server one
 * page at a time and grouped under day headers. The facet bar, past/upcoming toggle, search field
 * and status chips are all keys of one LaunchedEffect, so changing any of them reloads page 1.
 * Searches wait out a debounce first. "Cargar más" appends the next page. Pull-to-refresh, retry
 * and saving a new event from the form sheet each reload page 1, and saving also opens the new
 * event.
 */
package com.renmefen.mobile.ui.agenda

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmEmptyState
import com.renmefen.mobile.ui.components.KrmErrorState
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.components.KrmScaffold
import com.renmefen.mobile.ui.components.KrmFacetBar
import com.renmefen.mobile.ui.components.rememberListControls
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.time.LocalDate
import com.renmefen.mobile.ui.theme.krmPrimary

// ─── List ────────────────────────────────────────────────────────────────────

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AgendaListScreen(nav: NavController) {
    val store = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    val primary = krmPrimary
    val sessionRead = store.session
    // Rebuilt only when the session changes. With no session it is null; load then just clears the
    // loading flags, so the screen falls through to the empty state.
    val repo = remember(sessionRead) { store.session?.let { AgendaRepository(it) } }

    var items by remember { mutableStateOf<List<AgendaItem>>(emptyList()) }
    val list = rememberListControls()
    var past by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    var status by remember { mutableStateOf("") } // Server-side status filter; empty means all.
    // Last page that loaded successfully; "load more" asks for page + 1, and the page only
    // advances when that request succeeds.
    var page by remember { mutableStateOf(1) }
    var hasMore by remember { mutableStateOf(false) }
    // Starts true so the first composition shows the spinner. Later reloads never set it again, so
    // the old list stays on screen while results for new filters arrive.
    var loading by remember { mutableStateOf(true) }
    var loadingMore by remember { mutableStateOf(false) }
    var refreshing by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Permission map returned with each list response and read by agendaAllowed; it stays null
    // until a page has loaded.
    var listCan by remember { mutableStateOf<Map<String, Boolean>?>(null) }
    var creating by remember { mutableStateOf(false) }

    // Server-side pagination: loads the first page, or appends the requested one.
    suspend fun load(targetPage: Int = 1, append: Boolean = false) {
        val r = repo
        if (r == null) {
            loading = false
            loadingMore = false
            return
        }
        // Snapshot of the filters at request time, compared after the suspending call. For
        // example, if page 2 of upcoming events is requested and the user switches to past before
        // it returns, the snapshot holds past=false while the current value is true, so the page
        // is discarded.
        val sent = listOf(list.query, past, query.trim(), status)
        val result = r.list(list.query, targetPage, past, query.trim(), status)
        // A page requested under filters that have since changed is dropped; the reload for the
        // new filters clears the flags.
        if (append && sent != listOf(list.query, past, query.trim(), status)) return
        result
            .onSuccess {
                // A first page replaces the list; an appended page is concatenated. For example,
                // 20 shown items plus a 20-item page 2 gives 40.
                items = if (append) items + it.items else it.items
                listCan = it.can
                page = targetPage
                hasMore = it.hasMore
                error = null
            }
            .onFailure { error = it.message ?: "No se pudo cargar la agenda" }
        // Reached after both success and failure, so the spinner and the load-more indicator stop
        // either way; on failure the current items are kept.
        loading = false
        loadingMore = false
    }

    // When any key changes, Compose cancels the running block, including a pending debounce delay,
    // and starts over. Each keystroke therefore restarts the wait, and every reload starts again
    // at page 1. An empty query loads at once.
    LaunchedEffect(
        repo,
        past,
        query,
        status,
        list.query,
    ) {
        // Debounce search keystrokes.
        if (query.isNotEmpty()) delay(store.runtime.searchDebounce)
        load()
    }

    // Group the items by day.
    val groups = remember(items) {
        // groupBy keeps the order in which days first appear, so headers and the rows under each
        // one follow the server's order.
        items.groupBy { localDay(it.startAt) }.toList()
    }
    // Captured once and remembered, so it is not updated if the screen stays open past midnight.
    val zoneToday = remember { LocalDate.now() }
    val canCreate = agendaAllowed(store, listCan, "create")

    if (creating) {
        // Shown only while creating is true. Saving closes the sheet, reloads page 1 in the
        // screen's scope and navigates to the new event.
        AgendaEventFormSheet(
            existing = null,
            onDismiss = { creating = false },
            onSaved = { id ->
                creating = false
                scope.launch { load() }
                nav.navigate("agenda/${Uri.encode(id)}")
            },
        )
    }

    KrmScaffold(
        floatingActionButton = {
            if (canCreate) {
                // The add button appears only when agendaAllowed grants "create".
                FloatingActionButton(
                    onClick = { creating = true },
                    containerColor = primary,
                    contentColor = Color.White,
                ) { Icon(Icons.Filled.Add, null) }
            }
        },
    ) { p ->
        Column(modifier = Modifier.padding(p).fillMaxSize()) {
            KrmFacetBar(list)
            // Changing the toggle changes past, which is an effect key, so the list reloads.
            PastUpcomingToggle(past) { past = it }
            // Server-side search and status filters.
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                label = { Text("Buscar por nombre o suscripción") },
                singleLine = true,
            )
            // Status chips: all, pending, attended, cancelled.
            LazyRow(modifier = Modifier.fillMaxWidth().padding(top = 6.dp, bottom = 4.dp)) {
                // The empty string stands for "all statuses". Each chip writes status, which is an
                // effect key, so selecting a chip reloads page 1.
                item { FilterChip(selected = status == "", onClick = { status = "" }, label = { Text("Todos") }) }
                item { FilterChip(selected = status == "pending", onClick = { status = "pending" }, label = { Text("Pendientes") }) }
                item { FilterChip(selected = status == "attended", onClick = { status = "attended" }, label = { Text("Atendidos") }) }
                item { FilterChip(selected = status == "cancelled", onClick = { status = "cancelled" }, label = { Text("Cancelados") }) }
            }
            // Loading, error, empty state or the grouped list.
            PullToRefreshBox(
                isRefreshing = refreshing,
                onRefresh = {
                    repo ?: return@PullToRefreshBox
                    refreshing = true
                    error = null
                    scope.launch {
                        // load suspends until the request finishes, so the refresh indicator is
                        // cleared only after the result has been applied, whether it succeeded or
                        // failed.
                        load()
                        refreshing = false
                    }
                },
                modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp),
            ) {
                when {
                    loading -> KrmLoading()
                    // Checked before the empty case, so a failure with no items shows the error.
                    // Retry clears the error before reloading.
                    error != null -> KrmErrorState(
                        error ?: "",
                        actionLabel = "Reintentar",
                        onRetry = {
                            error = null
                            repo ?: return@KrmErrorState
                            scope.launch { load() }
                        },
                    )
                    // The empty message depends on the past/upcoming toggle.
                    items.isEmpty() -> KrmEmptyState(if (past) "Sin eventos pasados" else "Sin eventos próximos")
                    else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp), contentPadding = PaddingValues(vertical = 8.dp)) {
                        // Each day gets a header item keyed by its epoch-day number with an "h-"
                        // prefix, followed by its events.
                        groups.forEach { (day, entries) ->
                            item(key = "h-${day.toEpochDay()}") {
                                Text(
                                    text = agendaDayHeader(day, zoneToday),
                                    style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold),
                                    color = primary,
                                    modifier = Modifier.padding(top = 4.dp),
                                )
                            }
                            // Item keys are event ids, so ids must be unique across all loaded
                            // pages; LazyColumn does not accept duplicate keys.
                            items(entries, key = { it.id }) { item ->
                                AgendaRow(item) { nav.navigate("agenda/${item.id}") }
                            }
                        }
                        // loadingMore is set before the coroutine starts, so the button is
                        // replaced by a spinner at once and cannot be tapped twice while a page
                        // loads.
                        if (loadingMore) item { KrmLoading() }
                        else if (hasMore) item {
                            OutlinedButton(
                                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                                onClick = {
                                    repo ?: return@OutlinedButton
                                    loadingMore = true
                                    scope.launch {
                                        // For example, after page 1 this requests page 2 and
                                        // appends it, provided the filters have not changed in the
                                        // meantime.
                                        load(page + 1, append = true)
                                    }
                                },
                            ) { Text("Cargar más") }
                        }
                    }
                }
            }
        }
    }
}
