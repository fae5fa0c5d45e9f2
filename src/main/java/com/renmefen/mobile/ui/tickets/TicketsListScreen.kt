package com.renmefen.mobile.ui.tickets

import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.ListControls
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Fetches one page of tickets into the screen state; with append the page is added to the
// current list, dropping entries whose route key is already shown.
internal suspend fun loadTickets(
    repo: TicketRepository?,
    store: AuthStore,
    lc: ListControls,
    loadingMore: MutableState<Boolean>,
    items: MutableState<List<TicketItem>>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    status: MutableState<String>,
    priority: MutableState<String>,
    query: MutableState<String>,
    listCan: MutableState<Map<String, Boolean>>,
    page: MutableState<Int>,
    lastPage: MutableState<Int>,
    total: MutableState<Int?>,
    target: Int = 1,
    append: Boolean = false,
) {
    if (repo == null) return
    // The full-screen spinner shows only when the list is empty; a refresh keeps existing rows
    // visible.
    if (append) loadingMore.value = true else loading.value = items.value.isEmpty()
    error.value = null
    try {
        val res = repo.list(
            status.value.ifEmpty { null }, priority.value.ifEmpty { null },
            query.value.trim().ifEmpty { null }, target,
            store.runtime.pageSizeOrDefault, lc.params(),
        )
        val mapped = res.items ?: emptyList()
        // Facets, sort options and permissions come from first-page loads only; appended pages
        // leave them unchanged.
        if (!append) lc.absorb(res.facets, res.sortOptions, res.meta, res.summary)
        if (!append) listCan.value = res.can ?: emptyMap()
        // distinctBy keeps the first occurrence, so a row already shown wins over a repeat from
        // the new page.
        items.value = if (append) (items.value + mapped).distinctBy { it.routeKey } else mapped
        // Without meta, the requested page counts as both the current and the last page.
        page.value = res.meta?.currentPage ?: target
        lastPage.value = res.meta?.lastPage ?: target
        total.value = res.meta?.total
    } catch (e: Exception) {
        error.value = store.errorText(e)
    }
    // Both flags are cleared after success or failure.
    loading.value = false
    loadingMore.value = false
}

// Closes the new-ticket form and opens the created ticket, or reloads the list when no id came back.
internal fun onTicketCreated(
    nav: NavController,
    scope: CoroutineScope,
    showNew: MutableState<Boolean>,
    repo: TicketRepository?,
    store: AuthStore,
    lc: ListControls,
    loadingMore: MutableState<Boolean>,
    items: MutableState<List<TicketItem>>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    status: MutableState<String>,
    priority: MutableState<String>,
    query: MutableState<String>,
    listCan: MutableState<Map<String, Boolean>>,
    page: MutableState<Int>,
    lastPage: MutableState<Int>,
    total: MutableState<Int?>,
    c: TicketCreated,
) {
    showNew.value = false
    val id = c.id?.toString()
    if (id != null) {
        nav.navigate("tickets/$id")
    } else {
        // Defaults reload page 1 and replace the list.
        scope.launch { loadTickets(repo, store, lc, loadingMore, items, loading, error, status, priority, query, listCan, page, lastPage, total) }
    }
}
