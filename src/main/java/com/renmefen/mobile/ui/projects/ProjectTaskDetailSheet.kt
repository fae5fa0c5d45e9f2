/*
 * Task detail bottom sheet plus the dialogs stacked over it: file viewer, media removal, task
 * deletion and task editing. ProjectTaskDetailSheet owns the per-task UI state and passes it to
 * ProjectTaskDetailSheetContent. Opening the sheet loads media through loadMedia and then the
 * comments; a missing server route sets a Missing flag instead of an error. Each mutation runs in
 * the caller's scope, stores any task the server returns in taskState, and calls onChanged so the
 * project reloads. TaskInfoRows renders the read-only task fields.
 */
package com.renmefen.mobile.ui.projects

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmInfoRow
import com.renmefen.mobile.ui.components.KrmModalBottomSheet
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.documents.docFmtDate
import com.renmefen.mobile.ui.forms.ServerFormSchema
import com.renmefen.mobile.ui.ged.GedFile
import com.renmefen.mobile.ui.ged.GedRepository
import com.renmefen.mobile.ui.ged.GedViewerDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Fiche tâche : statut, infos, médias, commentaires, modification et suppression ; [onChanged] recharge le projet. */
@Composable
internal fun ProjectTaskDetailSheet(
    repo: ProjectRepository, scope: CoroutineScope, uuid: String, store: AuthStore, project: ProjectDetail, task: ProjectTask,
    statusSchemaState: MutableState<ServerFormSchema?>, canStatus: Boolean, onTime: () -> Unit, onChanged: () -> Unit, onDismiss: () -> Unit,
) {
    // Without a session nothing is composed, neither the sheet nor its dialogs.
    val session = store.session ?: return
    // The GED repository is rebuilt only when the session object changes.
    val gedRepo = remember(session) { GedRepository(session) }
    // Local copy of the task, reset when a different task object is passed and otherwise replaced
    // by server responses after status changes and edits.
    val taskState = remember(task) { mutableStateOf(task) }
    val editingState = remember { mutableStateOf(false) }
    val confirmDeleteState = remember { mutableStateOf(false) }
    val errorState = remember { mutableStateOf<String?>(null) }
    val infoState = remember { mutableStateOf<String?>(null) }
    val loggingTimeState = remember { mutableStateOf(false) }
    val mediaMissingState = remember { mutableStateOf(false) }
    val mediaState = remember { mutableStateOf<List<ProjectTaskMediaItem>?>(null) }
    val commentsMissingState = remember { mutableStateOf(false) }
    val commentsState = remember { mutableStateOf<List<ProjectTaskComment>?>(null) }
    val draftState = remember { mutableStateOf("") }
    val sendingState = remember { mutableStateOf(false) }
    val viewingState = remember { mutableStateOf<GedFile?>(null) }
    val deleteMediaMissingState = remember { mutableStateOf(false) }
    val uploadingState = remember { mutableStateOf(false) }
    val removingMediaState = remember { mutableStateOf<ProjectTaskMediaItem?>(null) }
    val uploadMissingState = remember { mutableStateOf(false) }
    val capTasks = store.hasCapabilityOrUnknown("projects.tasks")
    val t = taskState.value
    // Keyed on the task id, so opening another task reloads. Media errors are caught inside
    // loadMedia, so comments still load after them. A missing comments route hides that section,
    // and any other failure fills the error.
    LaunchedEffect(task.id) {
        loadMedia(repo, uuid, store, taskState, mediaState, mediaMissingState, errorState)
        try { commentsState.value = repo.taskComments(uuid, task.id) } catch (e: Exception) {
            if (e.isProjRouteMissing()) commentsMissingState.value = true else errorState.value = store.errorText(e)
        }
    }
    // The flag is handed to the content and cleared here before onTime runs, so one request
    // triggers onTime once.
    if (loggingTimeState.value) { loggingTimeState.value = false; onTime() }
    // skipPartiallyExpanded opens the sheet fully expanded.
    KrmModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        // Each permission combines a task-level allows check with a project-level right; media
        // upload and media delete both use TASKS_UPDATE at project level.
        ProjectTaskDetailSheetContent(
            canUpdate = t.allows("update", project.allows(store, ProjCan.TASKS_UPDATE)),
            canDelete = t.allows("delete", project.allows(store, ProjCan.TASKS_DELETE)),
            onDismiss = onDismiss, taskState = taskState, editingState = editingState, confirmDeleteState = confirmDeleteState,
            store = store, project = project, capTasks = capTasks, errorState = errorState, infoState = infoState,
            statusSchemaState = statusSchemaState, canStatus = canStatus,
            setStatus = { code ->
                scope.launch {
                    // onChanged is called only after the server accepted the status and returned
                    // the updated task.
                    try { taskState.value = repo.setTaskStatus(uuid, t.id, code); onChanged() } catch (e: Exception) { errorState.value = store.errorText(e) }
                }
            },
            loggingTimeState = loggingTimeState, mediaMissingState = mediaMissingState, mediaState = mediaState,
            canUpload = t.allows("media_upload", project.allows(store, ProjCan.TASKS_UPDATE)), gedRepo = gedRepo,
            canDeleteMedia = t.allows("media_delete", project.allows(store, ProjCan.TASKS_UPDATE)),
            commentsMissingState = commentsMissingState, commentsState = commentsState,
            canComment = t.allows("comment", project.allows(store, ProjCan.TASKS_COMMENT)), draftState = draftState,
            sendingState = sendingState, repo = repo, scope = scope, uuid = uuid, viewingState = viewingState,
            deleteMediaMissingState = deleteMediaMissingState, uploadingState = uploadingState,
            removingMediaState = removingMediaState, uploadMissingState = uploadMissingState, onChanged = onChanged,
        )
    }
    // A file set in viewingState opens the viewer, and closing it clears the state.
    viewingState.value?.let { GedViewerDialog(file = it, onDismiss = { viewingState.value = null }) }
    // Removal confirmation for the chosen media item. ProjectTaskDeleteMediaContent returns a
    // composable that is invoked at once as the confirm button; dismissal and Annuler clear
    // removingMediaState.
    removingMediaState.value?.let { item ->
        AlertDialog(
            onDismissRequest = { removingMediaState.value = null },
            title = { Text("Retirer ${item.name ?: "ce fichier"} ?") },
            confirmButton = {
                ProjectTaskDeleteMediaContent(repo, scope, uuid, taskState, item, store, removingMediaState, uploadingState, errorState,
                    mediaState, deleteMediaMissingState)()
            },
            dismissButton = { TextButton(onClick = { removingMediaState.value = null }) { Text("Annuler") } },
        )
    }
    if (confirmDeleteState.value) {
        AlertDialog(
            onDismissRequest = { confirmDeleteState.value = false },
            title = { Text("Supprimer la tâche ?") },
            confirmButton = {
                TextButton(onClick = {
                    confirmDeleteState.value = false
                    scope.launch {
                        // The dialog flag is cleared before the request starts. On success the
                        // project reloads and the sheet closes; on failure the sheet stays open
                        // with the error set.
                        try { repo.deleteTask(uuid, t.id); onChanged(); onDismiss() } catch (e: Exception) { errorState.value = store.errorText(e) }
                    }
                }) { Text("Supprimer") }
            },
            dismissButton = { TextButton(onClick = { confirmDeleteState.value = false }) { Text("Annuler") } },
        )
    }
    if (editingState.value) {
        // These remembers sit inside the editing branch, so the fields are re-seeded from the
        // current task each time the dialog opens and dropped when it closes.
        val title = remember { mutableStateOf(t.title ?: "") }
        val description = remember { mutableStateOf(t.description?.projPlain() ?: "") }
        // Only the first ten characters are kept, the AAAA-MM-JJ part of a longer timestamp,
        // matching the format the field label asks for.
        val due = remember { mutableStateOf(t.dueDate?.take(10) ?: "") }
        AlertDialog(
            onDismissRequest = { editingState.value = false },
            title = { Text("Modifier la tâche") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    KrmTextField("Titre", title.value, { title.value = it })
                    KrmTextField("Description", description.value, { description.value = it }, singleLine = false)
                    KrmTextField("Échéance (AAAA-MM-JJ)", due.value, { due.value = it })
                }
            },
            confirmButton = {
                TextButton(enabled = title.value.isNotBlank(), onClick = {
                    editingState.value = false
                    scope.launch {
                        try {
                            // The title is trimmed, and a blank description or due date is sent as
                            // null. The dialog is already closed, and the returned task replaces
                            // taskState before the info message and onChanged.
                            taskState.value = repo.updateTask(uuid, t.id, mapOf("title" to title.value.trim(),
                                "description" to description.value.trim().ifBlank { null }, "due_date" to due.value.trim().ifBlank { null }))
                            infoState.value = "Tâche mise à jour."
                            onChanged()
                        } catch (e: Exception) {
                            errorState.value = store.errorText(e)
                        }
                    }
                }) { Text("Enregistrer") }
            },
            dismissButton = { TextButton(onClick = { editingState.value = false }) { Text("Annuler") } },
        )
    }
}

/** Charge les médias de la tâche ; une route absente masque la section. */
internal suspend fun loadMedia(repository: ProjectRepository, uuid: String, store: AuthStore, task: MutableState<ProjectTask>,
                               media: MutableState<List<ProjectTaskMediaItem>?>, mediaMissing: MutableState<Boolean>,
                               error: MutableState<String?>) {
    try {
        // A null items list becomes empty, so a loaded task without media is distinct from the
        // null held before loading or after a failure.
        media.value = repository.taskMedia(uuid, task.value.id).items.orEmpty()
    } catch (e: Exception) {
        // A missing route only sets mediaMissing, which hides the section, instead of showing an
        // error.
        if (e.isProjRouteMissing()) mediaMissing.value = true else error.value = store.errorText(e)
    }
}

/** Lignes d'informations d'une tâche : statut, priorité, assigné, dates, heures, lot, jalon. */
@Composable
internal fun TaskInfoRows(task: ProjectTask, project: ProjectDetail) {
    Column(Modifier.padding(horizontal = 12.dp)) {
        KrmInfoRow("Statut", taskStatusLabel(task.status))
        KrmInfoRow("Priorité", priorityLabelFr(task.priority))
        KrmInfoRow("Assignée à", task.assignee?.name)
        KrmInfoRow("Début", docFmtDate(task.startDate))
        KrmInfoRow("Échéance", docFmtDate(task.dueDate))
        // Joins the recorded and estimated hours, each with one decimal in the default locale. For
        // example, 2.5 and 8 give "2.5 h / prévu 8.0 h", with a comma under a French locale. One
        // alone shows just that part, and neither gives null.
        KrmInfoRow("Heures", listOfNotNull(task.actualHours?.let { "%.1f h".format(it) }, task.estimatedHours?.let { "prévu %.1f h".format(it) }).joinToString(" / ").ifBlank { null })
        // Lot and milestone rows appear only when the task has the id. The shown text is looked up
        // in the project's lists and is null when no entry matches or the list is null.
        task.lotId?.let { id -> KrmInfoRow("Lot", project.lots?.find { it.id == id }?.label) }
        task.milestoneId?.let { id -> KrmInfoRow("Jalon", project.milestones?.find { it.id == id }?.name) }
    }
}
