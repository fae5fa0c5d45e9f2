/*
 * Reloads the agenda list through loadAgendaList while holding refreshing true, giving the screen
 * a flag separate from loading for the length of the reload.
 */
package com.renmefen.mobile.ui.agenda

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.ListControls

internal suspend fun refreshAgendaList(
    refreshing: MutableState<Boolean>,
    repository: AgendaRepository,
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
) {
    refreshing.value = true
    loadAgendaList(
        repository, controls, store, loadingMore, items, loading, error, past,
        query, status, listCan, page, hasMore,
    )
    // Set only after loadAgendaList returns, since that suspend call holds this coroutine until
    // the load ends.
    refreshing.value = false
}
