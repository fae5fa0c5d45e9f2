/*
 * Builds the content of a project task detail sheet as a Compose extension on ColumnScope. A fixed
 * action row sits above a weighted, vertically scrolling body that holds status chips, info rows,
 * a time entry button, the description, media and comments. Every piece of state is a MutableState
 * owned by the caller. This function writes only editing, confirmDelete and loggingTime itself,
 * and hands the other states to setStatus and to the media and comments content functions.
 * Permission flags and the "missing" flags decide whether each section is shown at all, rather
 * than shown empty.
 */
package com.renmefen.mobile.ui.projects

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmSecondaryButton
import com.renmefen.mobile.ui.components.KrmSoftChip
import com.renmefen.mobile.ui.forms.ServerFormSchema
import com.renmefen.mobile.ui.ged.GedRepository
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.ged.GedFile
import kotlinx.coroutines.CoroutineScope

// Contenu de la fiche tâche : barre d'actions puis corps défilant (statut, infos, temps,
// description, médias, commentaires).
@Composable
internal fun ColumnScope.ProjectTaskDetailSheetContent(
    canUpdate: Boolean,
    canDelete: Boolean,
    onDismiss: () -> Unit,
    taskState: MutableState<ProjectTask>,
    editingState: MutableState<Boolean>,
    confirmDeleteState: MutableState<Boolean>,
    store: AuthStore,
    project: ProjectDetail,
    capTasks: Boolean,
    errorState: MutableState<String?>,
    infoState: MutableState<String?>,
    statusSchemaState: MutableState<ServerFormSchema?>,
    canStatus: Boolean,
    setStatus: (String) -> Unit,
    loggingTimeState: MutableState<Boolean>,
    mediaMissingState: MutableState<Boolean>,
    mediaState: MutableState<List<ProjectTaskMediaItem>?>,
    canUpload: Boolean,
    gedRepo: GedRepository,
    canDeleteMedia: Boolean,
    commentsMissingState: MutableState<Boolean>,
    commentsState: MutableState<List<ProjectTaskComment>?>,
    canComment: Boolean,
    draftState: MutableState<String>,
    sendingState: MutableState<Boolean>,
    repo: ProjectRepository?,
    scope: CoroutineScope,
    uuid: String,
    viewingState: MutableState<GedFile?>,
    deleteMediaMissingState: MutableState<Boolean>,
    uploadingState: MutableState<Boolean>,
    removingMediaState: MutableState<ProjectTaskMediaItem?>,
    uploadMissingState: MutableState<Boolean>,
    onChanged: () -> Unit,
) {
    // Reading through `by` delegates subscribes this composable to each state, so changes made by
    // the caller or by child content recompose the sheet; the var delegates write straight back
    // into the caller's state objects.
    val task by taskState
    var editing by editingState
    var confirmDelete by confirmDeleteState
    val error by errorState
    val info by infoState
    val statusSchema by statusSchemaState
    var loggingTime by loggingTimeState
    val mediaMissing by mediaMissingState
    val media by mediaState
    val commentsMissing by commentsMissingState
    val comments by commentsState
    val draft by draftState
    val sending by sendingState

    // fillMaxHeight(0.95f) caps the sheet at 95% of the available height, and imePadding lifts the
    // content above the keyboard, for example while a comment draft is being typed.
    Column(
        Modifier.fillMaxWidth().fillMaxHeight(0.95f)
            .navigationBarsPadding()
            .imePadding(),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        // Barre d'actions compacte : titre + modifier/supprimer/fermer.
        Row(Modifier.fillMaxWidth().padding(start = KrmTheme.spacing, end = 4.dp, bottom = 4.dp),
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // Falls back to "Tâche" when the title is null; weight(1f) gives the title the width
            // the icons leave, so long titles wrap to two lines and then ellipsize instead of
            // pushing the buttons off.
            Text(task.title ?: "Tâche", color = KrmTheme.Gray.g900, style = KrmTheme.headingFont,
                maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
            // The edit and delete buttons only flip caller-owned flags and are shown only with the
            // matching permission; the close button is always present.
            if (canUpdate) IconButton(onClick = { editing = true }) { Icon(Icons.Filled.Edit, "Modifier", tint = KrmTheme.Gray.g600) }
            if (canDelete) IconButton(onClick = { confirmDelete = true }) { Icon(Icons.Filled.Delete, "Supprimer", tint = KrmTheme.danger) }
            IconButton(onClick = onDismiss) { Icon(Icons.Filled.Close, "Fermer", tint = KrmTheme.Gray.g600) }
        }
        // weight(1f) gives the scrolling body whatever height the action row leaves, which keeps
        // the row pinned and gives verticalScroll a bounded height.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())
            .padding(horizontal = KrmTheme.spacing, vertical = 0.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
            // Error and info banners are independent and can appear together; a null value hides
            // its banner.
            error?.let { KrmErrorBanner(it) }
            info?.let { ProjectsSuccess(it) }

            // Statut courant — chips rapides (quickStatuses). Sans droit de changement,
            // seul le statut actuel est affiché.
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                ProjectTaskForm.quickStatuses(statusSchema, task.status).forEach { (code, label) ->
                    if (canStatus) {
                        KrmSoftChip(label, selected = task.status == code, onClick = { setStatus(code) })
                    } else if (task.status == code) {
                        KrmSoftChip(label, selected = true, onClick = {})
                    }
                }
            }

            ProjSection("Informations") {
                TaskInfoRows(task = task, project = project)
            }

            // Saisie du temps sur cette tâche : projects.time + mutation autorisée.
            if (store.hasCapabilityOrUnknown("projects.time") && project.allows(store, "time_create")) {
                // The button only sets loggingTime to true; showing the time entry form is left to
                // the caller.
                KrmSecondaryButton(text = "Saisir du temps sur cette tâche",
                    icon = Icons.Filled.Timer,
                    onClick = { loggingTime = true })
            }

            // The section is skipped both for a null description and for a blank one such as "
            // ".
            task.description?.takeIf { it.isNotBlank() }?.let { desc ->
                ProjSection("Description") { Text(desc) }
            }

            // Photos et fichiers (projects.tasks).
            if (capTasks && !mediaMissing) {
                // The list falls back to empty while media is still null, but the count stays null
                // then, so the header shows no number until loading finishes, and "0" once an
                // empty list arrives.
                val list = media ?: emptyList()
                ProjSection("Photos et fichiers", media?.size?.toString()) {
                    // The states are passed as MutableState objects, not values, so the media
                    // content can update uploads, removals, errors and the missing flag itself.
                    // The arguments are positional and must follow that function's parameter
                    // order, and its result is invoked at once by the trailing ().
                    ProjectTaskMediaContent(list, canUpload, repo, scope, uuid, taskState, store, mediaState, gedRepo, canDeleteMedia,
                        viewingState, deleteMediaMissingState, uploadingState, removingMediaState, uploadMissingState, errorState, mediaMissingState)()
                }
            }

            // Commentaires internes (projects.tasks).
            if (capTasks && !commentsMissing) {
                val list = comments ?: emptyList()
                ProjSection("Commentaires", comments?.size?.toString()) {
                    // This works like the media section. The draft and sending states let the
                    // comments content manage the input box and send progress, and onChanged lets
                    // the caller react after a change.
                    ProjectTaskDetailCommentsContent(list, taskState, onChanged, store, repo, scope, uuid, canComment,
                        commentsState, errorState, draftState, sendingState)()
                }
            }

            // The trailing spacer leaves room below the last section at the end of the scroll.
            Spacer(Modifier.height(16.dp))
        }
    }
}
