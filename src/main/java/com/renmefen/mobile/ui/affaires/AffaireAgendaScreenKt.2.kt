package com.renmefen.mobile.ui.affaires

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.CanRule
import com.renmefen.mobile.ui.components.KrmModalBottomSheet
import com.renmefen.mobile.ui.ged.GedFile
import com.renmefen.mobile.ui.ged.GedRepository
import com.renmefen.mobile.ui.ged.GedViewerDialog
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.launch
import java.time.ZoneId

// Bottom sheet for one agenda event, together with its attachment picker, camera,
// viewer and confirmation dialogs.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun EventSheet(
    uuid: String, ev: AEvent, zone: ZoneId,
    onDismiss: () -> Unit,
    onEdit: (() -> Unit)? = null,
    onDeleted: () -> Unit,
) {
    val store = LocalAuthStore.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Rebuilt when the session changes, and null while there is no session, which disables every
    // network action below.
    val repo = remember(store.session) { store.session?.let { AffaireFieldRepository(it) } }
    val gedRepo = remember(store.session) { store.session?.let { GedRepository(it) } }
    val eventId = ev.eventId
    val files = remember { mutableStateOf<List<AAttachment>?>(null) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val viewing = remember { mutableStateOf<GedFile?>(null) }
    val confirmDelete = remember { mutableStateOf(false) }
    val confirmDetach = remember { mutableStateOf<AAttachment?>(null) }
    val attachOn = store.hasCapabilityOrUnknown("affaires.agenda.attachments")
    val memo = AffaireCanMemo.get(uuid)
    // The inner resolve is the outer one's fallback, so the event's own "attachments_add" entry is
    // consulted first, then the memo, then the store permissions.
    val canAttach = attachOn && CanRule.resolve(ev.can, "attachments_add",
        CanRule.resolve(memo?.agendaAttachmentsAdd, store.can("affaires.create") || store.can("affaires.manage")))
    val canDetach = attachOn && CanRule.resolve(ev.can, "attachments_delete",
        CanRule.resolve(memo?.agendaAttachmentsDelete, store.can("affaires.delete") || store.can("affaires.manage")))
    val canDelete = store.hasCapabilityOrUnknown("affaires.agenda.delete") &&
        CanRule.resolve(ev.can, "delete", CanRule.resolve(memo?.agendaDelete, store.can("agenda.delete")))

    // Keyed on eventId only. With no session it returns early and files stays null, while the
    // failure and no-id paths both set an empty list.
    LaunchedEffect(eventId) {
        val r = repo
        if (r == null) {
            return@LaunchedEffect
        }
        // Attachments are fetched only for an event that has an id and when attachOn is true.
        if (eventId != null && attachOn) {
            try {
                files.value = r.eventAttachments(uuid, eventId)
            } catch (e: Exception) {
                // The list is set to empty before the error is reported, so a failed load no
                // longer leaves files null.
                files.value = emptyList()
                e.eventSheetFail(store, error)
            }
        } else {
            files.value = emptyList()
        }
    }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        scope.eventSheetOnPicked(context, eventId, error, files, busy, repo, uuid, store)(uri)
    }
    val cameraFile = remember { mutableStateOf<java.io.File?>(null) }
    // TakePicture hands back only a success flag, so the target Uri has to survive recomposition
    // here for onPhotoTaken to read it.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        scope.eventSheetOnCameraResult(cameraFile, eventId, error, files, busy, repo, uuid, store)(ok)
    }

    // The sheet opens fully expanded, with no half-height stop.
    val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    KrmModalBottomSheet(onDismissRequest = onDismiss, sheetState = state, containerColor = KrmTheme.pageBackground) {
        EventSheetContent(
            ev, onDismiss, zone, attachOn, eventId,
            canAttach, onEdit, canDelete, error, busy, files, viewing, gedRepo, canDetach,
            confirmDetach, context, camera, picker, cameraFile, confirmDelete
        )
    }

    viewing.value?.let { gf ->
        GedViewerDialog(
            file = gf,
            onDismiss = { viewing.value = null },
        )
    }
    confirmDetach.value?.let { a ->
        AlertDialog(
            onDismissRequest = { confirmDetach.value = null },
            confirmButton = {
                TextButton(onClick = {
                    confirmDetach.value = null
                    val mu = a.mediaUuid
                    val id = eventId
                    val r = repo
                    if (r != null && id != null && mu != null) {
                        // Runs only when the session, event id and media uuid are all present.
                        // Otherwise the tap just closes the dialog.
                        scope.launch { removeAttachment(r, uuid, id, mu, busy, error, files, store) }
                    }
                }) { Text("Détacher") }
            },
            dismissButton = { TextButton(onClick = { confirmDetach.value = null }) { Text("Annuler") } },
            title = { Text("Détacher le fichier ?") },
            text = {
                Text(
                    "« ${a.name ?: "Fichier"} » est détaché du rendez-vous ; le fichier reste dans la GED.",
                    style = KrmTheme.bodyFont,
                )
            },
        )
    }
    if (confirmDelete.value) {
        AlertDialog(
            onDismissRequest = { confirmDelete.value = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete.value = false
                    val r = repo
                    val id = eventId
                    if (r != null && id != null) {
                        // The dialog is closed first. Without a session or event id, nothing is
                        // deleted.
                        scope.launch { deleteEventSheetEvent(r, uuid, id, onDeleted, busy, error, store) }
                    }
                }) { Text("Supprimer") }
            },
            dismissButton = { TextButton(onClick = { confirmDelete.value = false }) { Text("Annuler") } },
            title = { Text("Supprimer le rendez-vous ?") },
            text = {
                Text(
                    "« ${ev.title ?: "Rendez-vous"} » part à la corbeille de l'agenda.",
                    style = KrmTheme.bodyFont,
                )
            },
        )
    }
}
