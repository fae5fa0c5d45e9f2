/*
 * Renders the task section of a project detail screen as one lazy-list item: a header with the
 * done/total count, a horizontally scrolling row of view and filter chips, then either a kanban
 * board or a card holding the filtered list. The caller owns every MutableState holder. This code
 * reads them and writes them only from click handlers, so each change triggers recomposition. The
 * chosen view is also written to the given SharedPreferences under "view". Kanban moves go through
 * setTaskStatus, and the list card receives the same repo, scope and state holders.
 */
package com.renmefen.mobile.ui.projects

import android.content.SharedPreferences
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmSecondaryButton
import com.renmefen.mobile.ui.components.KrmSectionLabel
import com.renmefen.mobile.ui.components.KrmSoftChip
import com.renmefen.mobile.ui.forms.ServerFormSchema
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyItemScope.ProjectDetailTasksItem(
    tasks: List<ProjectTask>,
    canStatus: Boolean,
    repo: ProjectRepository,
    scope: CoroutineScope,
    uuid: String,
    detailState: MutableState<ProjectDetail?>,
    store: AuthStore,
    detail: ProjectDetail,
    taskViewPrefs: SharedPreferences,
    taskViewState: MutableState<String>,
    taskFilterState: MutableState<TaskFilter>,
    taskStatusSchemaState: MutableState<ServerFormSchema?>,
    busyTaskState: MutableState<Long?>,
    errorState: MutableState<String?>,
    loadingState: MutableState<Boolean>,
    openTaskState: MutableState<Long?>,
    missingState: MutableState<Set<String>>,
    creatingTaskState: MutableState<Boolean>,
) {
    // Only the exact status "done" counts. For example, statuses done, open and cancelled give
    // "1/3", because cancelled tasks still count toward the total.
    val doneCount = tasks.count { it.status == "done" }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        KrmSectionLabel("Tâches", Modifier.padding(horizontal = 0.dp), "$doneCount/${tasks.size}")
        // Choix de la vue liste/kanban puis chips de filtre, défilables
        // horizontalement ; la vue choisie est enregistrée dans les préférences.
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // With an empty task list the view chips are hidden, and the list branch below is used
            // whatever view is stored.
            if (tasks.isNotEmpty()) {
                // Each chip updates both the in-memory state, which drives the redraw, and the
                // preference, so the preference always holds the last view picked here.
                for ((value, label) in listOf("list" to "Liste", "kanban" to "Kanban")) {
                    KrmSoftChip(
                        label, taskViewState.value == value,
                        onClick = {
                            taskViewState.value = value
                            taskViewPrefs.edit().putString("view", value).apply()
                        },
                    )
                }
                Spacer(Modifier.width(6.dp))
            }
            // This is the same condition the rendering branch tests further down, so the chips
            // offered always match the view actually drawn.
            val kanban = taskViewState.value == "kanban" &&
                tasks.isNotEmpty()
            TaskFilter.entries
                // "Mes tâches" est inopérant sans identité connue → chip masqué
                .filter { !(it == TaskFilter.MINE && store.userId == null) }
                // En Kanban seuls les chips "tout" et "moi" sont affichés
                .filter { !(kanban && it != TaskFilter.ALL && it != TaskFilter.MINE) }
                .forEach { f ->
                    val selected = if (kanban) {
                        (taskFilterState.value == TaskFilter.MINE) ==
                            (f == TaskFilter.MINE)
                    } else {
                        // In list view the chip equal to the stored filter is selected. In kanban
                        // the block above maps every non-MINE filter onto ALL, so a stored OPEN
                        // lights the ALL chip, which matches the kanban showing every task in that
                        // case.
                        taskFilterState.value == f
                    }
                    KrmSoftChip(
                        f.label, selected,
                        onClick = { taskFilterState.value = f },
                    )
                }
        }
        val filter = taskFilterState.value
        // A task counts as mine only if its assignee id is non-null and equal to store.userId, so
        // a null userId matches nothing. OPEN hides done and cancelled tasks, while MINE hides
        // only cancelled ones. This list is built in both views but used only by the list card.
        val visible = tasks.filter { t ->
            when (filter) {
                TaskFilter.ALL -> true
                TaskFilter.OPEN -> t.status != "done" && t.status != "cancelled"
                TaskFilter.MINE -> t.assignee?.id != null &&
                    t.assignee?.id == store.userId &&
                    t.status != "cancelled"
                TaskFilter.DONE -> t.status == "done"
            }
        }
        if (taskViewState.value == "kanban" && tasks.isNotEmpty()) {
            // En Kanban seul le filtre Mes tâches s'applique.
            val shown = if (filter == TaskFilter.MINE) {
                // Unlike the list filter, kanban MINE keeps cancelled tasks, and any other stored
                // filter shows all tasks.
                tasks.filter {
                    it.assignee?.id != null && it.assignee?.id == store.userId
                }
            } else {
                tasks
            }
            // The offered statuses come from the status schema held in taskStatusSchemaState,
            // which may still be null here.
            val quickStatuses = ProjectTaskForm.quickStatuses(
                taskStatusSchemaState.value,
                null,
            )
            // busyTask is the id of the task currently being updated, read from busyTaskState.
            ProjectTaskKanban(
                tasks = shown,
                offered = quickStatuses,
                busyTask = busyTaskState.value,
                // Le statut n'est modifiable que si la tâche l'autorise.
                canMove = { t ->
                    t.allows("status", canStatus)
                },
                onMove = { t, status ->
                    setTaskStatus(
                        repo = repo,
                        scope = scope,
                        busyTaskState = busyTaskState,
                        uuid = uuid,
                        store = store,
                        errorState = errorState,
                        detailState = detailState,
                        loadingState = loadingState,
                        t = t,
                        status = status,
                    )
                },
                onOpen = { t -> openTaskState.value = t.id },
            )
            // Ajout de tâche si autorisé et si la permission n'est pas absente.
            if (detail.allows(store, "tasks_create") &&
                "tasks_create" !in missingState.value
            ) {
                // The button only sets creatingTaskState to true; no task is created in this code.
                KrmSecondaryButton(
                    "Ajouter une tâche",
                    icon = Icons.Filled.Add,
                    onClick = { creatingTaskState.value = true },
                )
            }
        } else {
            // Zero padding lets the list content run to the card edges.
            KrmCard(padding = 0.dp) {
            // TasksCardContent receives both the filtered and the full task lists, plus the state
            // holders themselves rather than their values, so it can write them. It returns
            // content that is invoked with the card's scope.
            TasksCardContent(
                shown = visible,
                tasks = tasks,
                detail = detail,
                store = store,
                canStatus = canStatus,
                repo = repo,
                scope = scope,
                uuid = uuid,
                detailState = detailState,
                busyTask = busyTaskState,
                taskStatusSchema = taskStatusSchemaState,
                errorState = errorState,
                loadingState = loadingState,
                openTask = openTaskState,
                missing = missingState,
                creatingTask = creatingTaskState,
            ).invoke(this)
            }
        }
    }
}
