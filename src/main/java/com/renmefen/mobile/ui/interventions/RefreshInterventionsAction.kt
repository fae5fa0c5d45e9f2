/*
 * Reloads the list from page 0 with a false final flag and wraps that call in the refreshing
 * state, so refreshing reads true while the load runs.
 */
package com.renmefen.mobile.ui.interventions

import androidx.compose.runtime.MutableState

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.ListControls

class RefreshInterventionsAction(private val refreshing: MutableState<Boolean>, private val repo: InterventionRepository, private val lc: ListControls, private val store: AuthStore, private val loadingMore: MutableState<Boolean>, private val items: MutableState<List<InterventionRow>>, private val loading: MutableState<Boolean>, private val error: MutableState<String?>, private val status: MutableState<String>, private val query: MutableState<String>, private val listCan: MutableState<Map<String, Boolean>>, private val page: MutableState<Int>, private val lastPage: MutableState<Int>, private val total: MutableState<Int?>) {
  suspend fun run() {
    // This is set before the suspending load, so observers see true for the whole duration of the
    // call.
    refreshing.value = true
    loadInterventions(
      repo, lc, store, loadingMore, items, loading, error, status, query,
      listCan, page, lastPage, total, 0, false
    )
    // Execution reaches this reset only after loadInterventions returns.
    refreshing.value = false
  }
}
