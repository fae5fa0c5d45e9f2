/*
 * Renders the tickets list screen entirely from state owned by the caller: a header with a count
 * subtitle and sort menu, optional facet or fallback filter bars, a search bar, an error banner
 * and a pull-to-refresh list. It keeps no state of its own. Each user action either writes into
 * one of the passed MutableState holders or launches refreshTickets or loadNextTicketsPage in the
 * caller's scope, and those functions receive the same holders. The ListControls value chooses
 * between the facet bar and the local status and priority chips.
 */
package com.renmefen.mobile.ui.tickets

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ConfirmationNumber
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.renmefen.mobile.ui.components.KrmLoadMore
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.PaddingValues
import androidx.navigation.NavController
import com.renmefen.mobile.data.ApiCacheBypass
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmChip
import com.renmefen.mobile.ui.components.KrmEmptyState
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmFacetBar
import com.renmefen.mobile.ui.components.KrmPageHeader
import com.renmefen.mobile.ui.components.KrmSearchBar
import com.renmefen.mobile.ui.components.ListControls
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Takes `shown` as the already filtered list to display and `items` as the loaded list behind it.
 * Pagination uses `items.value.size`, while the rows and the empty check use `shown`.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun TicketsListScreenContent(
    padding: PaddingValues,
    shown: List<TicketItem>,
    lc: ListControls,
    loading: MutableState<Boolean>,
    total: MutableState<Int?>,
    query: MutableState<String>,
    status: MutableState<String>,
    items: MutableState<List<TicketItem>>,
    priority: MutableState<String>,
    error: MutableState<String?>,
    scope: CoroutineScope,
    repo: TicketRepository,
    store: AuthStore,
    refreshing: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    listCan: MutableState<Map<String, Boolean>>,
    page: MutableState<Int>,
    lastPage: MutableState<Int>,
    nav: NavController,
    canCreate: Boolean,
    showNew: MutableState<Boolean>,
) {
    Column(Modifier.fillMaxSize().padding(padding)) {
        KrmPageHeader(
            icon = Icons.Filled.ConfirmationNumber,
            title = "Tickets",
            subtitle = when {
                // The loading check comes first, so the count is never shown while a load is
                // running.
                loading.value -> "Support & demandes"
                shown.isEmpty() -> "Aucun ticket"
                else -> "${total.value ?: shown.size} ticket${if ((total.value ?: shown.size) > 1) "s" else ""}"
            },
            actions = { TicketsListSortMenu(lc) },
        )
        // Server-side facets appear only when the controls report server-driven mode. The chip
        // rows below are the alternative when `showFallback` is set.
        if (lc.serverDriven) KrmFacetBar(lc)
        KrmSearchBar(
            query = query.value,
            onQueryChange = { query.value = it },
            placeholder = "Objet ou numéro…",
            modifier = Modifier
                .padding(horizontal = KrmTheme.spacing)
                .padding(bottom = 8.dp),
        )
        if (lc.showFallback) {
            // Barre de repli : filtres statut + priorité.
            Row(
                Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = KrmTheme.spacing)
                    .padding(bottom = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Tapping the current status does nothing. A new status empties `items` before
                // `status` changes, so rows loaded under the old status are removed at once. The
                // priority chips below change only `priority` and leave `items` as they are.
                TICKET_STATUS_FILTERS.forEach { (key, label) ->
                    KrmChip(label, status.value == key) { if (status.value != key) { items.value = emptyList(); status.value = key } }
                }
            }
            Row(
                Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = KrmTheme.spacing)
                    .padding(bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "Priorité",
                    style = KrmTheme.captionFont,
                    color = KrmTheme.Gray.g500,
                    modifier = Modifier.padding(end = 2.dp),
                )
                TICKET_PRIORITY_FILTERS.forEach { (key, label) ->
                    KrmChip(label, priority.value == key) { if (priority.value != key) priority.value = key }
                }
            }
        }

        // The banner is present only while `error` holds a message. Clearing it to null removes
        // the banner.
        error.value?.let { KrmErrorBanner(it, Modifier.padding(horizontal = KrmTheme.spacing).padding(bottom = 8.dp)) }

        PullToRefreshBox(
            isRefreshing = refreshing.value,
            onRefresh = {
                scope.launch(ApiCacheBypass) {
                    // Runs inside a coroutine that carries ApiCacheBypass, so this refresh has
                    // that context element. The load-more coroutine below does not. Every filter,
                    // paging and permission holder is passed so the refresh can reset them
                    // together.
                    refreshTickets(
                        refreshing,
                        repo,
                        store,
                        lc,
                        loadingMore,
                        items,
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
            },
            modifier = Modifier.fillMaxSize(),
        ) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = KrmTheme.spacing, end = KrmTheme.spacing, top = 4.dp, bottom = 96.dp),
                verticalArrangement = Arrangement.spacedBy(KrmTheme.spacingSmall),
            ) {
                // The create call to action is the first list item and only sets `showNew`.
                // Whatever reads that flag decides what opens.
                if (canCreate) {
                    item { NewTicketCta { showNew.value = true } }
                }
                // The empty state needs both loading finished and `shown` empty, so it does not
                // flash during the first fetch.
                if (!loading.value && shown.isEmpty()) item { KrmEmptyState("Aucun ticket", "Rien à afficher") }
                // Each row's key is its id, or its routeKey when the id is null. Compose requires
                // these keys to be unique within the LazyColumn. A row with an empty routeKey is
                // still displayed, but tapping it does not navigate.
                items(shown, key = { it.id ?: it.routeKey }) { t -> TicketRow(t) { if (t.routeKey.isNotEmpty()) nav.navigate("tickets/${t.routeKey}") } }
                item {
                    // More pages exist while `page < lastPage`. For example, page 2 of 3 shows the
                    // control and page 3 of 3 does not. The loaded count and the total are passed
                    // for display.
                    KrmLoadMore(page.value < lastPage.value, loadingMore.value, items.value.size, total.value, "tickets") {
                        scope.launch {
                            // The flag is set before the fetch is called, so the loading state
                            // shows at once and a second tap can be told apart.
                            loadingMore.value = true
                            loadNextTicketsPage(page, repo, store, lc, loadingMore, items, loading, error, status, priority, query, listCan, lastPage, total)
                        }
                    }
                }
            }
        }
    }
}
