/*
 * Binds the agenda's shared screen state to loadAgendaList so that one call fetches the next page.
 * The list, loading flags, error, filters, permissions map, page number and hasMore flag are all
 * passed through unchanged. The states are MutableState holders, so the loader reads and writes
 * the same values the screen observes.
 */
package com.renmefen.mobile.ui.agenda

import androidx.compose.runtime.MutableState

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.ListControls

/**
 * The target page is read when the object is invoked, not when it is built. If page.value is 2,
 * the request is for page 3.
 */
internal class AgendaLoadMore(
    private val page: MutableState<Int>, private val repo: AgendaRepository, private val controls: ListControls,
    private val store: AuthStore, private val loadingMore: MutableState<Boolean>,
    private val items: MutableState<List<AgendaItem>>, private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>, private val past: MutableState<Boolean>,
    private val query: MutableState<String>, private val status: MutableState<String>,
    private val listCan: MutableState<Map<String, Boolean>>, private val hasMore: MutableState<Boolean>
) {
    // Loads the next page and appends it to the current items
    suspend operator fun invoke() = loadAgendaList(
        repo, controls, store,
        loadingMore, items, loading, error, past, query, status,
        listCan, page, hasMore, target = page.value + 1, append = true)
}
