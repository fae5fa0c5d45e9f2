/*
 * Asks for the page after the current one by calling loadInterventions with page.value + 1 and a
 * true final flag, passing the same state holders that the refresh and change paths use.
 */
package com.renmefen.mobile.ui.interventions

import androidx.compose.runtime.MutableState

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.ListControls

class LoadNextPageAction(private val page: MutableState<Int>, private val repo: InterventionRepository, private val lc: ListControls, private val store: AuthStore, private val loadingMore: MutableState<Boolean>, private val items: MutableState<List<InterventionRow>>, private val loading: MutableState<Boolean>, private val error: MutableState<String?>, private val status: MutableState<String>, private val query: MutableState<String>, private val listCan: MutableState<Map<String, Boolean>>, private val lastPage: MutableState<Int>, private val total: MutableState<Int?>) {
  /**
   * For example, with page.value at 2 the call asks for page 3; page is only read here, so any
   * advance of it happens inside loadInterventions.
   */
  suspend fun run() { loadInterventions(
    repo, lc, store, loadingMore, items, loading, error, status, query,
    listCan, page, lastPage, total, page.value + 1, true
  ) }
}
