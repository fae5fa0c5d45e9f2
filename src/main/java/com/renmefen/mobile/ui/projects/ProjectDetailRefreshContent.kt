/*
 * Wraps the project detail screen in a pull-to-refresh container. The class holds the states,
 * services and flags its caller builds, and passes them down without changing them. RefreshBox
 * reads refreshingState to drive the spinner. On a pull, it launches refreshProjectDetail in the
 * given scope with ApiCacheBypass added to the coroutine context. The same MutableState objects go
 * to both refreshProjectDetail and ProjectDetailContent, so what the refresh writes, such as
 * detailState or errorState, is the state the content reads.
 */
package com.renmefen.mobile.ui.projects

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavController
import com.renmefen.mobile.data.ApiCacheBypass
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.forms.ServerFormSchema
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Contenu pull-to-refresh du détail projet. */
class ProjectDetailRefreshContent(
  private val scope: CoroutineScope,
  private val repo: ProjectRepository,
  private val detailState: MutableState<ProjectDetail?>,
  private val uuid: String,
  private val store: AuthStore,
  private val refreshingState: MutableState<Boolean>,
  private val errorState: MutableState<String?>,
  private val loadingState: MutableState<Boolean>,
  private val detail: ProjectDetail,
  private val capWrite: Boolean,
  private val missingState: MutableState<Set<String>>,
  private val primary: Color,
  private val nav: NavController,
  private val customersVisible: Boolean,
  private val context: Context,
  private val documentsVisible: Boolean,
  private val taskViewPrefs: SharedPreferences,
  private val infoState: MutableState<String?>,
  private val editingProgressState: MutableState<Boolean>,
  private val unlinkDocState: MutableState<ProjectLinkedDocument?>,
  private val busyActionState: MutableState<Boolean>,
  private val linkingDocState: MutableState<Boolean>,
  private val taskStatusSchemaState: MutableState<ServerFormSchema?>,
  private val taskViewState: MutableState<String>,
  private val taskFilterState: MutableState<TaskFilter>,
  private val busyTaskState: MutableState<Long?>,
  private val openTaskState: MutableState<Long?>,
  private val creatingTaskState: MutableState<Boolean>,
  private val confirmMilestoneState: MutableState<ProjectMilestone?>,
  private val milestoneEditState: MutableState<Pair<Boolean, ProjectMilestone?>?>,
  private val editingLotState: MutableState<ProjectLot?>,
  private val lotEditState: MutableState<Pair<Boolean, ProjectLot?>?>,
  private val memberMenuState: MutableState<ProjectMember?>,
  private val addingMemberState: MutableState<Boolean>
) {
@Composable
fun RefreshBox(pad: PaddingValues) {
  // The delegated read makes RefreshBox recompose whenever refreshingState changes, keeping the
  // indicator in step with the refresh.
  val refreshing by refreshingState
  // The refresh runs in the caller's scope rather than a composition-bound one, with
  // ApiCacheBypass merged into its coroutine context for the code it calls.
  val onRefresh: () -> Unit = { scope.launch(ApiCacheBypass) {
      refreshProjectDetail(refreshingState, repo, uuid, store, errorState, detailState, loadingState)
  } }
  // The indicator shows while refreshing is true, and the box fills the area left after applying
  // pad.
  PullToRefreshBox(
    isRefreshing = refreshing, onRefresh = onRefresh,
    modifier = Modifier.fillMaxSize().padding(pad)
  ) {
    // detail is the value given at construction, while detailState is passed alongside it. Every
    // argument is positional, so this order must match ProjectDetailContent's parameter list
    // exactly.
    ProjectDetailContent(detail, capWrite, missingState, store, primary, uuid, nav, customersVisible, context, documentsVisible, taskViewPrefs, repo, scope, detailState, errorState, infoState, loadingState, editingProgressState, unlinkDocState, busyActionState, linkingDocState, taskStatusSchemaState, taskViewState, taskFilterState, busyTaskState, openTaskState, creatingTaskState, confirmMilestoneState, milestoneEditState, editingLotState, lotEditState, memberMenuState, addingMemberState)
  }
}
}
