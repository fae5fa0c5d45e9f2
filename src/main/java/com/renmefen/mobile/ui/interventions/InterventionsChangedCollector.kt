/*
 * Works as a Boolean flow collector for the interventions list. On true it resets the saved
 * "interventions_changed" entry, then calls loadInterventions with page 0 and a false final flag.
 * It shares its state holders with the refresh and next-page actions.
 */
package com.renmefen.mobile.ui.interventions

import androidx.compose.runtime.MutableState
import androidx.lifecycle.SavedStateHandle

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.ListControls

import kotlinx.coroutines.flow.FlowCollector

class InterventionsChangedCollector(private val handle: SavedStateHandle, private val repo: InterventionRepository, private val lc: ListControls, private val store: AuthStore, private val loadingMore: MutableState<Boolean>, private val items: MutableState<List<InterventionRow>>, private val loading: MutableState<Boolean>, private val error: MutableState<String?>, private val status: MutableState<String>, private val query: MutableState<String>, private val listCan: MutableState<Map<String, Boolean>>, private val page: MutableState<Int>, private val lastPage: MutableState<Int>, private val total: MutableState<Int?>) : FlowCollector<Boolean> {
    // Clears the "changed" flag and reloads the first page
    override suspend fun emit(value: Boolean) {
        // A false value is ignored, so nothing reloads unless the value is true.
        if (value) {
            // The entry is cleared before the suspending load starts, so it is already false while
            // loading runs.
            handle["interventions_changed"] = false
            loadInterventions(
                repo, lc, store, loadingMore, items, loading, error,
                status, query, listCan, page, lastPage, total, 0, false
            )
        }
    }
}
