/*
 * Renders the body of a bottom sheet for one appointment: a header with the title and a close
 * button, then a scroll area with the time, place, description, attendees, an attachments section,
 * and the edit and delete actions. All state is held by the caller and passed in as MutableState.
 * The composable reads the busy flag and the file list. It writes to the other states only to
 * request actions, such as a detach or delete confirmation, a preview, or the camera's target
 * file, and the caller acts on those changes. The attachments section needs both attachOn and a
 * non-null eventId.
 */
package com.renmefen.mobile.ui.affaires

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.renmefen.mobile.Brand
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.components.KrmSecondaryButton
import com.renmefen.mobile.ui.ged.GedFile
import com.renmefen.mobile.ui.ged.GedRepository
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary
import java.io.File
import java.time.ZoneId

/**
 * Contenu de la fiche bottom sheet d'un rendez-vous : date / lieu /
 * description / participants / PIÈCES JOINTES (photo / fichier) /
 * « Modifier le rendez-vous » (si [onEdit] est fourni) / Supprimer.
 */
@Composable
internal fun ColumnScope.EventSheetContent(
    ev: AEvent,
    onDismiss: () -> Unit,
    zone: ZoneId,
    attachOn: Boolean,
    eventId: Long?,
    canAttach: Boolean,
    onEdit: (() -> Unit)?,
    canDelete: Boolean,
    errorState: MutableState<String?>,
    busyState: MutableState<Boolean>,
    filesState: MutableState<List<AAttachment>?>,
    viewingState: MutableState<GedFile?>,
    gedRepo: GedRepository?,
    canDetach: Boolean,
    confirmDetachState: MutableState<AAttachment?>,
    context: Context,
    camera: ManagedActivityResultLauncher<Uri, Boolean>,
    picker: ManagedActivityResultLauncher<String, Uri?>,
    cameraFileState: MutableState<File?>,
    confirmDeleteState: MutableState<Boolean>,
) {
    // These delegates read and write straight through to the caller's MutableState objects. busy
    // is a val because only the caller toggles it; this code uses it just to disable controls.
    var error by errorState
    val busy by busyState
    var viewing by viewingState
    var confirmDetach by confirmDetachState
    var cameraFile by cameraFileState
    var confirmDelete by confirmDeleteState
    // navigationBarsPadding and imePadding keep the sheet's content above the system navigation
    // bar and the on-screen keyboard.
    Column(modifier = Modifier.fillMaxWidth().navigationBarsPadding().imePadding(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Header : titre + croix de fermeture.
        Row(modifier = Modifier.fillMaxWidth().padding(start = KrmTheme.spacing, top = 6.dp, end = 8.dp, bottom = 6.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // A null title falls back to "Rendez-vous". With softWrap off, a long title stays on
            // one line and ends in an ellipsis, and weight(1f) leaves room for the close button.
            Text(
                text = ev.title ?: "Rendez-vous",
                modifier = Modifier.weight(1f),
                color = KrmTheme.Gray.g900,
                style = KrmTheme.font(17, FontWeight.Bold),
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 2,
            )
            // Closing calls onDismiss directly; no state here is reset, so any cleanup belongs to
            // the caller.
            IconButton(onClick = onDismiss) { Icon(Icons.Filled.Close, contentDescription = "Fermer", tint = KrmTheme.Gray.g700) }
        }
        // Corps scrollable (hauteur max 640dp).
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 640.dp)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = KrmTheme.spacing)
                .padding(top = 0.dp, bottom = KrmTheme.spacing),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The banner shows whenever error is non-null, including the camera failure set below,
            // and stays until the caller clears the state.
            error?.let { KrmErrorBanner(it) }
            // The time line is whatever eventWhen builds from the event and the given zone.
            Text(text = eventWhen(ev, zone), color = KrmTheme.Gray.g800, style = KrmTheme.bodyFont)
            // A null or blank location hides the whole row, icon included.
            ev.location?.takeIf { it.isNotBlank() }?.let { loc ->
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Icon(Icons.Filled.Place, null, Modifier.size(16.dp), KrmTheme.Gray.g500)
                    Text(text = loc, color = KrmTheme.Gray.g600, style = KrmTheme.captionFont)
                }
            }
            // A blank description is treated the same as a missing one.
            ev.description?.takeIf { it.isNotBlank() }?.let { desc ->
                Text(text = desc, color = KrmTheme.Gray.g600, style = KrmTheme.captionFont)
            }
            (ev.attendees ?: emptyList()).mapNotNull { it.name }.ifEmpty { null }?.let { names ->
                Text(text = "Participants : " + names.joinToString(", "), color = KrmTheme.Gray.g600, style = KrmTheme.captionFont)
            }
            // PIÈCES JOINTES — liste + photo/fichier sur cet événement.
            if (attachOn && eventId != null) {
                // The section header appears only for a persisted event (eventId non-null) with
                // attachments turned on.
                Text(text = "PIÈCES JOINTES", color = KrmTheme.Gray.textMuted, style = KrmTheme.labelFont)
                // The progress bar sits above the list while the caller runs an upload or detach.
                if (busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = krmPrimary)
                val files = filesState.value
                // A null list means the caller has not loaded it yet and shows a spinner. An empty
                // list shows a message, and anything else shows one row per attachment.
                when {
                    files == null -> KrmLoading()
                    files.isEmpty() -> Text(text = "Aucune pièce jointe.", color = KrmTheme.Gray.textMuted, style = KrmTheme.captionFont)
                    else -> KrmCard(padding = 0.dp) {
                        // Detach is offered only if allowed and nothing is in progress. Tapping it
                        // sets confirmDetach so the caller can confirm, and a preview sets viewing
                        // for the caller to open.
                        files.forEach { de ->
                            AffairePieceRow(
                                de = de,
                                gedRepo = gedRepo,
                                canDetach = canDetach && !busy,
                                onDetach = { confirmDetach = de },
                                onPreview = { viewing = it },
                            )
                        }
                    }
                }
                // Without canAttach the list stays visible but the Photo and Fichier buttons are
                // hidden.
                if (canAttach) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier) {
                        KrmSecondaryButton(
                            text = "Photo",
                            modifier = Modifier.weight(1f),
                            icon = Icons.Filled.PhotoCamera,
                            enabled = !busy,
                            onClick = {
                                runCatching {
                                    // The photo goes under cacheDir/camera. If the folder cannot
                                    // be created, createTempFile throws, and runCatching turns
                                    // that into the banner message.
                                    val dir = File(context.cacheDir, "camera").apply { mkdirs() }
                                    val file = File.createTempFile("rdv_", ".jpg", dir)
                                    // The file is stored before launch because the camera result
                                    // only reports a Boolean, so the caller needs this state to
                                    // find the picture.
                                    cameraFile = file
                                    // The camera app writes through a FileProvider content URI.
                                    // getUriForFile throws unless Brand.FILE_AUTHORITY matches a
                                    // declared provider whose paths cover the cache folder, which
                                    // also ends in the error banner.
                                    val uri = FileProvider.getUriForFile(context, Brand.FILE_AUTHORITY, file)
                                    camera.launch(uri)
                                }.onFailure { error = "Appareil photo indisponible." }
                            },
                        )
                        KrmSecondaryButton(
                            text = "Fichier",
                            modifier = Modifier.weight(1f),
                            icon = Icons.Filled.AttachFile,
                            enabled = !busy,
                            onClick = { picker.launch("*/*") },
                        )
                    }
                }
            }
            // Modifier le rendez-vous, seulement si [onEdit] est fourni.
            onEdit?.let {
                // The button appears only when onEdit is given and is disabled while busy.
                KrmSecondaryButton(text = "Modifier le rendez-vous", modifier = Modifier, icon = Icons.Filled.Edit, enabled = !busy, onClick = it)
            }
            // Delete needs both permission and a persisted event. It only raises confirmDelete, so
            // the actual deletion waits for the caller's confirmation.
            if (canDelete && eventId != null) {
                TextButton(onClick = { confirmDelete = true }, enabled = !busy) { Text("Supprimer le rendez-vous", color = KrmTheme.danger) }
            }
        }
    }
}
