/*
 * Hands every state holder, in the same order, to loadAgendaList with nothing added; the fetching,
 * paging and flag updates all happen there.
 */
package com.renmefen.mobile.ui.agenda

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.ListControls

internal suspend fun loadAgendaListFirstPage(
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
    // The holders are shared MutableState objects, so any value loadAgendaList writes shows up
    // directly in the caller's state.
    loadAgendaList(
        repository, controls, store, loadingMore, items, loading, error, past,
        query, status, listCan, page, hasMore,
    )
}
