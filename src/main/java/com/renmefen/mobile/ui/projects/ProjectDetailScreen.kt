/*
 * Shows a project's detail screen and owns all of its state as remembered MutableState holders.
 * These holders are handed to the top-bar actions, the refreshable body and the dialog layers,
 * which read and change them. The detail is loaded when the repository or uuid changes, and the
 * task-status form schema is loaded when the session changes. Each action is gated by full write
 * capability, the project's own permissions, and missingState, the set of feature keys the server
 * answered as missing. Write actions launch in the screen scope, raise a busy flag, call the
 * repository, then reload, navigate, or report the store's error text before lowering the flag.
 */
package com.renmefen.mobile.ui.projects

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Unarchive
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Alignment
import com.renmefen.mobile.ui.components.KrmErrorState
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmScaffold
import com.renmefen.mobile.ui.components.SensitiveFiles
import com.renmefen.mobile.ui.forms.ServerFormSchema
import com.renmefen.mobile.ui.forms.ServerFormSchemaStore
import com.renmefen.mobile.ui.messaging.ConversationCache
import com.renmefen.mobile.ui.messaging.MessagingRepository
import com.renmefen.mobile.ui.theme.krmPrimary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Fiche projet : en-tête, raccourcis, sections, menu (édition, PDF, archivage, suppression). */
@Composable
fun ProjectDetailScreen(nav: NavController, uuid: String, onBack: () -> Unit, onTime: () -> Unit) {
    val store = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Without a session nothing is drawn. The repository is rebuilt whenever the session changes.
    val repo = remember(store.session) { store.session?.let(::ProjectRepository) } ?: return
    val primary = krmPrimary
    // Only the detail is keyed on uuid. A new uuid clears the loaded project, while the other
    // states keep their values.
    val detailState = remember(uuid) { mutableStateOf<ProjectDetail?>(null) }
    // Loading starts as true, so the spinner shows before the first load completes.
    val loadingState = remember { mutableStateOf(true) }
    val refreshingState = remember { mutableStateOf(false) }
    val errorState = remember { mutableStateOf<String?>(null) }
    val infoState = remember { mutableStateOf<String?>(null) }
    // Holds feature keys such as "update", "pdf" and "archive". Each key present hides the
    // matching action.
    val missingState = remember { mutableStateOf<Set<String>>(emptySet()) }
    val openingConvState = remember { mutableStateOf(false) }
    val overflowState = remember { mutableStateOf(false) }
    val editingProjectState = remember { mutableStateOf(false) }
    val busyActionState = remember { mutableStateOf(false) }
    val confirmDeleteProjectState = remember { mutableStateOf(false) }
    val confirmArchiveState = remember { mutableStateOf(false) }
    val editingProgressState = remember { mutableStateOf(false) }
    val unlinkDocState = remember { mutableStateOf<ProjectLinkedDocument?>(null) }
    val linkingDocState = remember { mutableStateOf(false) }
    val taskStatusSchemaState = remember { mutableStateOf<ServerFormSchema?>(null) }
    val taskViewPrefs = remember { context.getSharedPreferences("project_task_view", Context.MODE_PRIVATE) }
    // The task view mode is read from private preferences under "view", defaulting to "list".
    val taskViewState = remember { mutableStateOf(taskViewPrefs.getString("view", "list") ?: "list") }
    val taskFilterState = remember { mutableStateOf(TaskFilter.entries.first()) }
    // Holds the id of the task whose status change is in flight, or null when none is running.
    val busyTaskState = remember { mutableStateOf<Long?>(null) }
    val openTaskState = remember { mutableStateOf<Long?>(null) }
    val creatingTaskState = remember { mutableStateOf(false) }
    val confirmMilestoneState = remember { mutableStateOf<ProjectMilestone?>(null) }
    val milestoneEditState = remember { mutableStateOf<Pair<Boolean, ProjectMilestone?>?>(null) }
    val editingLotState = remember { mutableStateOf<ProjectLot?>(null) }
    val lotEditState = remember { mutableStateOf<Pair<Boolean, ProjectLot?>?>(null) }
    val memberMenuState = remember { mutableStateOf<ProjectMember?>(null) }
    val addingMemberState = remember { mutableStateOf(false) }

    // Runs again whenever the repository or uuid changes.
    LaunchedEffect(repo, uuid) { loadProjectDetail(repo, uuid, store, errorState, detailState, loadingState) }
    LaunchedEffect(store.session) {
        val session = store.session ?: return@LaunchedEffect
        // A null schema skips the assignment, so any previously loaded schema is kept.
        taskStatusSchemaState.value = ServerFormSchemaStore.load(session, "project_task", "update",
            store.hasCapability("forms.schema.project_task")) ?: return@LaunchedEffect
    }

    val detail = detailState.value
    val capWrite = projectsFullWrite(store)
    // Editing needs a loaded project, full write capability, no "update" entry in missingState,
    // and either ProjCan.UPDATE or "projects.update" on the project.
    val canEdit = detail != null && capWrite && "update" !in missingState.value &&
        detail.allowsOr(store, ProjCan.UPDATE, "projects.update")
    // The PDF needs only a loaded project and no "pdf" entry in missingState; write capability is
    // not required.
    val canPdf = detail != null && "pdf" !in missingState.value
    val canArchive = detail != null && capWrite && "archive" !in missingState.value &&
        detail.allows(store, ProjCan.ARCHIVE)
    // The title falls back to "Projet" while the project or its code is null.
    KrmScaffold(
        title = detail?.code ?: "Projet",
        onBack = onBack,
        actions = {
            ProjectDetailScreenRowContent(store, scope, uuid, nav, detail, canArchive, canPdf, canEdit,
                openingConvState, errorState, primary, missingState, overflowState, repo, detailState, context,
                editingProjectState, busyActionState, infoState, loadingState, confirmDeleteProjectState, confirmArchiveState)
        },
    ) { pad ->
        if (detail == null) {
            Box(Modifier.fillMaxSize().padding(pad), Alignment.Center) {
                // With no project loaded, the box shows a spinner while loading, otherwise the
                // error if there is one, otherwise nothing.
                if (loadingState.value) CircularProgressIndicator(color = primary)
                else errorState.value?.let { KrmErrorState(it) }
            }
        } else {
            // Once a project is loaded, the body stays shown. A failed reload keeps the old
            // detail, because loadProjectDetail does not clear it.
            ProjectDetailRefreshContent(scope, repo, detailState, uuid, store, refreshingState, errorState, loadingState,
                detail, capWrite, missingState, primary, nav, store.hasModule("customers"), context,
                store.hasModule("documents"), taskViewPrefs, infoState, editingProgressState, unlinkDocState,
                busyActionState, linkingDocState, taskStatusSchemaState, taskViewState, taskFilterState, busyTaskState,
                openTaskState, creatingTaskState, confirmMilestoneState, milestoneEditState, editingLotState, lotEditState,
                memberMenuState, addingMemberState).RefreshBox(pad)
        }
    }

    if (editingProjectState.value && detail != null) {
        ProjectEditSheet(repo, detail, capWrite, onDismiss = { editingProjectState.value = false }) {
            // The edit sheet hands back the updated detail, which is stored directly without a
            // reload.
            detailState.value = it
            editingProjectState.value = false
        }
    }
    // The dialogs need a loaded project, so none of them can open before the first load.
    if (detail != null) ProjectDetailDialogs(repo, scope, uuid, store, detail, detailState, errorState, infoState, loadingState,
        busyActionState, editingProgressState, unlinkDocState, linkingDocState, confirmMilestoneState, milestoneEditState,
        editingLotState, lotEditState, addingMemberState, creatingTaskState)
    // The open task is looked up by id in the current detail on each recomposition, so the sheet
    // shows the reloaded task. If the task disappears the sheet closes, but openTaskState keeps
    // its id.
    val openTask = openTaskState.value?.let { id -> detail?.tasks?.find { it.id == id } }
    if (openTask != null && detail != null) {
        ProjectTaskDetailSheet(repo, scope, uuid, store, detail, openTask, taskStatusSchemaState,
            ProjectTaskForm.canQuickStatus(taskStatusSchemaState.value, detail.allows(store, "tasks_status")), onTime,
            onChanged = { scope.launch { loadProjectDetail(repo, uuid, store, errorState, detailState, loadingState) } },
            onDismiss = { openTaskState.value = null })
    }
    if (confirmArchiveState.value && detail != null) {
        AlertDialog(
            onDismissRequest = { confirmArchiveState.value = false },
            title = { Text(if (detail.isArchived) "Désarchiver le projet ?" else "Archiver le projet ?") },
            confirmButton = {
                TextButton(enabled = !busyActionState.value, onClick = {
                    confirmArchiveState.value = false
                    scope.launch {
                        busyActionState.value = true
                        try {
                            // Sends the opposite of the archived flag currently shown, then
                            // reloads so the header and labels follow.
                            repo.setArchived(uuid, !detail.isArchived)
                            loadProjectDetail(repo, uuid, store, errorState, detailState, loadingState)
                        } catch (e: Exception) {
                            errorState.value = store.errorText(e)
                        }
                        // Reached on both paths. While the flag is set, the confirm buttons of
                        // both dialogs are disabled.
                        busyActionState.value = false
                    }
                }) { Text("Confirmer") }
            },
            dismissButton = { TextButton(onClick = { confirmArchiveState.value = false }) { Text("Annuler") } },
        )
    }
    if (confirmDeleteProjectState.value) {
        AlertDialog(
            onDismissRequest = { confirmDeleteProjectState.value = false },
            title = { Text("Supprimer le projet ?") },
            confirmButton = {
                TextButton(enabled = !busyActionState.value, onClick = {
                    confirmDeleteProjectState.value = false
                    scope.launch {
                        busyActionState.value = true
                        try {
                            // On success the screen is left through onBack instead of being
                            // reloaded.
                            repo.delete(uuid)
                            onBack()
                        } catch (e: Exception) {
                            errorState.value = store.errorText(e)
                        }
                        busyActionState.value = false
                    }
                }) { Text("Supprimer") }
            },
            dismissButton = { TextButton(onClick = { confirmDeleteProjectState.value = false }) { Text("Annuler") } },
        )
    }
}

/** Vrai si le serveur ouvre l'écriture complète du module Projets. */
fun projectsFullWrite(store: AuthStore): Boolean = store.hasCapabilityOrUnknown("projects.write")

/** Charge la fiche ; l'erreur est affichée, la fiche déjà chargée reste. */
suspend fun loadProjectDetail(repo: ProjectRepository, uuid: String, store: AuthStore, errorState: MutableState<String?>,
                              detailState: MutableState<ProjectDetail?>, loadingState: MutableState<Boolean>) {
    // The error is cleared at the start. On failure the previous detail stays, and only errorState
    // changes.
    loadingState.value = true
    errorState.value = null
    try {
        detailState.value = repo.show(uuid)
    } catch (e: Exception) {
        errorState.value = store.errorText(e)
    }
    // Reached on both paths, so the spinner always stops.
    loadingState.value = false
}

/** Recharge la fiche sous le geste pull-to-refresh. */
suspend fun refreshProjectDetail(refreshingState: MutableState<Boolean>, repo: ProjectRepository, uuid: String, store: AuthStore,
                                 errorState: MutableState<String?>, detailState: MutableState<ProjectDetail?>, loadingState: MutableState<Boolean>) {
    // refreshingState drives the pull indicator. loadProjectDetail also toggles loadingState.
    refreshingState.value = true
    loadProjectDetail(repo, uuid, store, errorState, detailState, loadingState)
    refreshingState.value = false
}

/** Télécharge le PDF du projet puis l'ouvre dans le lecteur externe. */
fun projectDetailScreenOpenPdf(uuid: String, context: Context, repo: ProjectRepository, scope: CoroutineScope,
                               busyActionState: MutableState<Boolean>, store: AuthStore, errorState: MutableState<String?>,
                               infoState: MutableState<String?>, detailState: MutableState<ProjectDetail?>,
                               loadingState: MutableState<Boolean>, missingState: MutableState<Set<String>>) {
    scope.launch {
        busyActionState.value = true
        try {
            // The PDF bytes are fetched, written to a file by projectDetailPdfFile, and handed to
            // SensitiveFiles with the PDF MIME type.
            SensitiveFiles.open(context, projectDetailPdfFile(context, uuid, repo.pdf(uuid)), "application/pdf")
        } catch (e: Exception) {
            // A missing route adds "pdf" to the set, which makes canPdf false. Other failures show
            // the error text.
            if (e.isProjRouteMissing()) missingState.value = missingState.value + "pdf" else errorState.value = store.errorText(e)
        }
        busyActionState.value = false
    }
}

/** Ouvre (ou crée) la conversation liée au projet puis y navigue. */
fun projectDetailScreenOpenConversation(store: AuthStore, scope: CoroutineScope, openingConvState: MutableState<Boolean>,
                                        uuid: String, nav: NavController, errorState: MutableState<String?>) {
    // Without a session no coroutine is launched.
    val session = store.session ?: return
    scope.launch {
        openingConvState.value = true
        try {
            val conv = MessagingRepository(session).openLinked("project", uuid)
            // The linked conversation is put in ConversationCache before navigating to its route
            // by uuid.
            ConversationCache.put(conv)
            nav.navigate("messaging/conv/${conv.uuid}")
        } catch (e: Exception) {
            errorState.value = store.errorText(e)
        }
        // Reached on both paths, so the icon returns after success or failure.
        openingConvState.value = false
    }
}

@Composable
fun ProjectDetailScreenArchiveText(detail: ProjectDetail?) {
    Text(if (detail?.isArchived == true) "Désarchiver" else "Archiver")
}

@Composable
fun ProjectDetailScreenArchiveIcon(detail: ProjectDetail?) {
    Icon(if (detail?.isArchived == true) Icons.Filled.Unarchive else Icons.Filled.Archive, null)
}

@Composable
fun ProjectDetailScreenOpeningIcon(primary: Color, openingConvState: MutableState<Boolean>) {
    // A small spinner replaces the forum icon while the conversation is opening.
    if (openingConvState.value) CircularProgressIndicator(Modifier.size(20.dp), color = primary, strokeWidth = 2.dp)
    else Icon(Icons.Filled.Forum, null, tint = primary)
}

/** Corps de la fiche : la liste des sections posée dans une Box. */
@Composable
internal fun ProjectDetailContent(
    detail: ProjectDetail?, capWrite: Boolean, missingState: MutableState<Set<String>>, store: AuthStore, primary: Color,
    uuid: String, nav: NavController, customersVisible: Boolean, context: Context, documentsVisible: Boolean,
    taskViewPrefs: SharedPreferences, repo: ProjectRepository, scope: CoroutineScope, detailState: MutableState<ProjectDetail?>,
    errorState: MutableState<String?>, infoState: MutableState<String?>, loadingState: MutableState<Boolean>,
    editingProgressState: MutableState<Boolean>, unlinkDocState: MutableState<ProjectLinkedDocument?>,
    busyActionState: MutableState<Boolean>, linkingDocState: MutableState<Boolean>,
    taskStatusSchemaState: MutableState<ServerFormSchema?>, taskViewState: MutableState<String>,
    taskFilterState: MutableState<TaskFilter>, busyTaskState: MutableState<Long?>, openTaskState: MutableState<Long?>,
    creatingTaskState: MutableState<Boolean>, confirmMilestoneState: MutableState<ProjectMilestone?>,
    milestoneEditState: MutableState<Pair<Boolean, ProjectMilestone?>?>, editingLotState: MutableState<ProjectLot?>,
    lotEditState: MutableState<Pair<Boolean, ProjectLot?>?>, memberMenuState: MutableState<ProjectMember?>,
    addingMemberState: MutableState<Boolean>,
) {
    // ProjectDetailPullContent returns the body as a lambda, which is then invoked with this Box's
    // scope.
    val body = ProjectDetailPullContent(detail, capWrite, missingState, store, primary, uuid, nav, customersVisible, context,
        documentsVisible, taskViewPrefs, repo, scope, detailState, errorState, infoState, loadingState, editingProgressState,
        unlinkDocState, busyActionState, linkingDocState, taskStatusSchemaState, taskViewState, taskFilterState, busyTaskState,
        openTaskState, creatingTaskState, confirmMilestoneState, milestoneEditState, editingLotState, lotEditState,
        memberMenuState, addingMemberState)
    Box(Modifier.fillMaxSize()) { body.invoke(this) }
}

/** Change le statut d'une tâche puis recharge la fiche. */
fun setTaskStatus(repo: ProjectRepository, scope: CoroutineScope, busyTaskState: MutableState<Long?>, uuid: String, store: AuthStore,
                  errorState: MutableState<String?>, detailState: MutableState<ProjectDetail?>, loadingState: MutableState<Boolean>,
                  t: ProjectTask, status: String) {
    scope.launch {
        // Marks this task as busy by id. The reset below runs after both success and failure.
        busyTaskState.value = t.id
        try {
            // A successful status change is followed by a full project reload. Errors land in
            // errorState.
            repo.setTaskStatus(uuid, t.id, status)
            loadProjectDetail(repo, uuid, store, errorState, detailState, loadingState)
        } catch (e: Exception) {
            errorState.value = store.errorText(e)
        }
        busyTaskState.value = null
    }
}
