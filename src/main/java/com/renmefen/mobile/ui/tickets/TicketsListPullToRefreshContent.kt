/*
 * Renders the ticket list as a LazyColumn inside a box, with one clickable card per shown ticket,
 * skeleton rows while loading, an empty-state message and a load-more control at the end. The
 * empty-state text depends on whether any filter is active and whether the user may create
 * tickets. The paging state holders are not read for display beyond page and lastPage; they are
 * handed to TicketsListLoadMoreContent so it can fetch and append the next page.
 */
package com.renmefen.mobile.ui.tickets

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.ListControls

import kotlinx.coroutines.CoroutineScope
import com.renmefen.mobile.ui.components.KrmEmptyState

@Composable
private fun BoxScope.TicketsListPullToRefreshContent(
    shown: List<TicketItem>,
    nav: NavController,
    lc: ListControls,
    canCreate: Boolean,
    scope: CoroutineScope,
    repo: TicketRepository,
    store: AuthStore,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    query: MutableState<String>,
    status: MutableState<String>,
    priority: MutableState<String>,
    page: MutableState<Int>,
    lastPage: MutableState<Int>,
    loadingMore: MutableState<Boolean>,
    ticketItems: MutableState<List<TicketItem>>,
    listCan: MutableState<Map<String, Boolean>>,
    total: MutableState<Int>,
) {
    LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 96.dp)) {
        itemsIndexed(
            shown,
            key = { i, t -> t.routeKey.ifEmpty { "row-$i" } },
        ) { i, _ ->
            TicketCard(shown[i]) { if (shown[i].routeKey.isNotEmpty()) nav.navigate("tickets/${shown[i].routeKey}") }
        }
        // The three skeleton rows come after any cards already shown, so existing rows stay
        // visible during a reload.
        if (loading.value) item { SkeletonList(3) }
        // The empty state needs all three conditions, so an error is never hidden behind an "empty
        // list" message.
        if (!loading.value && shown.isEmpty() && error.value == null) {
            item {
                // Filters count as active when the query, status or priority is non-empty or the
                // view is not ViewPreset.ALL. For example, a set status with no rows shows "Aucun
                // résultat" whatever canCreate is.
                val hasFilters = query.value.isNotEmpty() || lc.viewId != ViewPreset.ALL || status.value.isNotEmpty() || priority.value.isNotEmpty()
                if (hasFilters) KrmEmptyState("Aucun résultat", "Aucun ticket ne correspond à ces filtres.")
                else if (canCreate) KrmEmptyState("Aucun ticket", "Cette liste est vide. Tu peux signaler un problème avec le bouton +.")
                else KrmEmptyState("Aucun ticket", "Cette liste est vide.")
            }
        }
        // Bouton « Afficher plus » : n'apparaît que s'il reste des pages à charger.
        if (!loading.value && page.value < lastPage.value) {
            item {
                TicketsListLoadMoreContent(
                    scope,
                    repo,
                    store,
                    lc,
                    loadingMore,
                    page,
                    lastPage,
                    ticketItems,
                    loading,
                    error,
                    status,
                    priority,
                    query,
                    listCan,
                    total,
                )
            }
        }
    }
}
