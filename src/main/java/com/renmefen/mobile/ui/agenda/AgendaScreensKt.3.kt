package com.renmefen.mobile.ui.agenda

import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.ListControls
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ---------------------------------------------------------------------------
// List
// ---------------------------------------------------------------------------

// Accessors for AgendaListScreen's remembered state.
internal fun MutableState<List<AgendaItem>>.itemsOf(): List<AgendaItem> = value

internal fun MutableState<List<AgendaItem>>.setItems(v: List<AgendaItem>) { value = v }

internal fun MutableState<Boolean>.pastOf(): Boolean = value

internal fun MutableState<Boolean>.setPast(v: Boolean) { value = v }

internal fun MutableState<String>.queryOf(): String = value

internal fun MutableState<String>.setQuery(v: String) { value = v }

internal fun MutableState<String>.statusOf(): String = value

internal fun MutableState<String>.setStatus(v: String) { value = v }

internal fun MutableState<Int>.pageOf(): Int = value

private fun MutableState<Int>.setPage(v: Int) { value = v }

internal fun MutableState<Boolean>.hasMoreOf(): Boolean = value

private fun MutableState<Boolean>.setHasMore(v: Boolean) { value = v }

internal fun MutableState<Boolean>.loadingOf(): Boolean = value

private fun MutableState<Boolean>.setLoading(v: Boolean) { value = v }

internal fun MutableState<Boolean>.loadingMoreOf(): Boolean = value

private fun MutableState<Boolean>.setLoadingMore(v: Boolean) { value = v }

internal fun MutableState<Boolean>.refreshingOf(): Boolean = value

internal fun MutableState<Boolean>.setRefreshing(v: Boolean) { value = v }

internal fun MutableState<String?>.errorOf(): String? = value

private fun MutableState<String?>.setError(v: String?) { value = v }

private fun MutableState<Map<String, Boolean>>.listCanOf(): Map<String, Boolean> = value

private fun MutableState<Map<String, Boolean>>.setListCan(v: Map<String, Boolean>) { value = v }

private fun MutableState<Boolean>.creatingOf(): Boolean = value

internal fun MutableState<Boolean>.setCreating(v: Boolean) { value = v }

// Loads one page of the agenda list. With [append] the page is merged into the
// loaded items (duplicate uuids dropped); otherwise it replaces them and the
// list controls, permissions and paging are taken from the response.
internal suspend fun loadAgendaList(
    repository: AgendaRepository?,
    controls: ListControls,
    store: AuthStore,
    loadingMore: MutableState<Boolean>,
    items: MutableState<List<AgendaItem>>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    past: MutableState<Boolean>,
    query: MutableState<String>,
    status: MutableState<String>,
    listCan: MutableState<Map<String, Boolean>>,
    page: MutableState<Int>,
    hasMore: MutableState<Boolean>,
    target: Int = 1,
    append: Boolean = false,
) {
    // With no repository nothing happens and no state changes.
    val repo = repository ?: return
    // The full-screen spinner shows only while nothing is loaded yet; a reload over existing items
    // keeps them visible, and an append uses its own flag.
    if (append) loadingMore.setLoadingMore(true) else loading.setLoading(items.itemsOf().isEmpty())
    error.setError(null)
    try {
        val s = repo.list(
            past = past.pastOf(),
            search = query.queryOf().ifBlank { null },
            status = status.statusOf().ifBlank { null },
            page = target,
            extra = controls.params(),
        )
        val fetched = s.items ?: emptyList()
        // distinctBy keeps the first occurrence, so an item already loaded wins over a copy of it
        // in the new page.
        val combined = if (append) (items.itemsOf() + fetched).distinctBy { it.uuid } else fetched
        items.setItems(combined)
        // Facets, sort options and permissions are taken only from a replacing load, so appending
        // a page never overwrites them.
        if (!append) {
            controls.absorb(s.facets, s.sortOptions, s.meta, s.summary)
            listCan.setListCan(s.can.orEmpty())
        }
        page.setPage(s.meta?.currentPage ?: target)
        // A response without meta sets hasMore to false, which ends further paging.
        hasMore.setHasMore(s.meta?.hasMore ?: false)
    } catch (e: Exception) {
        // On failure, items, page and hasMore keep their previous values.
        error.setError(store.errorText(e))
    }
    // Both flags are cleared whether the request succeeded or failed.
    loading.setLoading(false)
    loadingMore.setLoadingMore(false)
}

// Called after an agenda was created: closes the create modal, reloads the
// list and opens the new agenda's detail.
internal fun onAgendaCreated(
    scope: CoroutineScope,
    creating: MutableState<Boolean>,
    repo: AgendaRepository,
    lc: ListControls,
    store: AuthStore,
    loadingMore: MutableState<Boolean>,
    items: MutableState<List<AgendaItem>>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    past: MutableState<Boolean>,
    query: MutableState<String>,
    status: MutableState<String>,
    listCan: MutableState<Map<String, Boolean>>,
    page: MutableState<Int>,
    hasMore: MutableState<Boolean>,
    nav: NavController,
    newUuid: String?,
) {
    creating.setCreating(false)
    // The reload is launched and not awaited, so navigation below starts before the list has
    // refreshed.
    scope.launch {
        // Default arguments reload page 1 and replace the list.
        loadAgendaList(
            repo,
            lc,
            store,
            loadingMore,
            items,
            loading,
            error,
            past,
            query,
            status,
            listCan,
            page,
            hasMore,
        )
    }
    // A null uuid only reloads; a failed navigation is ignored.
    newUuid?.let { uuid ->
        runCatching { nav.navigate("agenda/$uuid") }
    }
}
