/*
 * Renders a project's task list: a message when nothing is shown, a TaskRow for each shown task
 * with indented dividers between rows, and an add button when creation is permitted. Rows read the
 * shared busy and schema state. Tapping a row sets openTask, the add button sets creatingTask, and
 * a toggle sends the task's target status to setTaskStatus.
 */
package com.renmefen.mobile.ui.projects

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmDivider
import com.renmefen.mobile.ui.components.KrmSecondaryButton
import com.renmefen.mobile.ui.forms.ServerFormSchema
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.CoroutineScope

internal class TasksCardContent(
    private val shown: List<ProjectTask>,
    private val tasks: List<ProjectTask>,
    private val detail: ProjectDetail,
    private val store: AuthStore,
    private val canStatus: Boolean,
    private val repo: ProjectRepository,
    private val scope: CoroutineScope,
    private val uuid: String,
    private val detailState: MutableState<ProjectDetail?>,
    private val busyTask: MutableState<Long?>,
    private val taskStatusSchema: MutableState<ServerFormSchema?>,
    private val errorState: MutableState<String?>,
    private val loadingState: MutableState<Boolean>,
    private val openTask: MutableState<Long?>,
    private val missing: MutableState<Set<String>>,
    private val creatingTask: MutableState<Boolean>,
) {
    @Composable
    fun invoke(columnScope: ColumnScope) {
        if (shown.isEmpty()) {
            // When tasks has entries but shown is empty, the message says the filter matches
            // nothing rather than that no tasks exist.
            val msg = if (tasks.isEmpty()) "Aucune tâche." else "Aucune tâche dans ce filtre."
            Text(msg, color = KrmTheme.Gray.textMuted, style = KrmTheme.captionFont,
                modifier = Modifier.padding(14.dp))
        }
        shown.forEachIndexed { i, t ->
            val busy = busyTask.value == t.id
            // The task must allow the status action, and the current schema must give a target for
            // the task's status.
            val canToggle = t.allows("status", canStatus) &&
                ProjectTaskForm.toggleTarget(taskStatusSchema.value, t.status) != null
            // The target is looked up again at click time from taskStatusSchema.value, so a schema
            // loaded after remembering is used; a null target makes the click do nothing.
            val onToggle: () -> Unit = remember(t, repo, scope, uuid, detailState, store) {
                { ProjectTaskForm.toggleTarget(taskStatusSchema.value, t.status)
                    ?.let { setTaskStatus(repo, scope, busyTask, uuid, store, errorState,
                        detailState, loadingState, t, it) } }
            }
            val onOpen = remember(t) { { openTask.value = t.id } }
            TaskRow(t, detail, busy, canToggle, onToggle, onOpen)
            // Dividers go only between rows, so three rows get two dividers.
            if (i < shown.lastIndex) KrmDivider(indent = 48.dp)
        }
        // Besides the tasks_create permission, the button is hidden while tasks_create is in the
        // missing set.
        if (detail.allows(store, "tasks_create") && !missing.value.contains("tasks_create")) {
            KrmDivider()
            Box(modifier = Modifier.padding(10.dp)) {
                val onAdd = remember { { creatingTask.value = true } }
                KrmSecondaryButton(
                    text = "Ajouter une tâche",
                    icon = Icons.Filled.Add,
                    onClick = onAdd,
                )
            }
        }
    }
}
