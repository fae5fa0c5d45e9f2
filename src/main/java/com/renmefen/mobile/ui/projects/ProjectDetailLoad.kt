/*
 * Passes every argument unchanged to loadProjectDetail, which does the actual fetch and updates
 * the error, detail and loading states.
 */
package com.renmefen.mobile.ui.projects

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore

/** Charge le détail du projet. */
suspend fun projectDetailLoad(repository: ProjectRepository, uuid: String, store: AuthStore, errorState: MutableState<String?>, detailState: MutableState<ProjectDetail?>, loadingState: MutableState<Boolean>) {
  loadProjectDetail(repository, uuid, store, errorState, detailState, loadingState)
}
