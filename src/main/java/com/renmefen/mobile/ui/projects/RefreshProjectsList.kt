/*
 * Reloads the project list for the pull-to-refresh gesture by setting a refreshing flag around
 * loadProjectsList, which receives every other state unchanged.
 */
package com.renmefen.mobile.ui.projects

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.ListControls

/** Rafraîchit la liste en tête (reload) sous le geste pull-to-refresh. */
suspend fun refreshProjectsList(refreshingState: MutableState<Boolean>, repo: ProjectRepository, store: AuthStore, controls: ListControls, loadingMoreState: MutableState<Boolean>, itemsState: MutableState<List<ProjectItem>>, loadingState: MutableState<Boolean>, errorState: MutableState<String?>, queryState: MutableState<String>, customerState: MutableState<Pair<String?, String?>>, mineState: MutableState<Boolean>, archivedState: MutableState<Boolean>, canCreateProjectState: MutableState<Boolean>, pageState: MutableState<Int>, hasMoreState: MutableState<Boolean>, totalState: MutableState<Int>) {
  // Set before the load starts so the pull indicator stays visible for the whole reload.
  refreshingState.value = true
  // All list states, including page, hasMore and total, are handed over, so loadProjectsList
  // decides how the list is reset and refilled.
  loadProjectsList(repo, store, controls, loadingMoreState, itemsState, loadingState, errorState, queryState, customerState, mineState, archivedState, canCreateProjectState, pageState, hasMoreState, totalState)
  // Cleared only once the suspending load has returned.
  refreshingState.value = false
}
