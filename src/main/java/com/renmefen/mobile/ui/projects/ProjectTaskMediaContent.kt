/*
 * Renders a task's media section as a Compose column: a progress bar while the media list is
 * unloaded, an empty-state caption, a scrolling row of thumbnails, and upload buttons. The class
 * holds no state of its own. Every user action writes into states owned by the caller: a thumbnail
 * tap sets viewingState, the close badge sets removingMediaState, and a picked photo starts an
 * upload on the supplied scope that reports through the uploading, error, task and media states.
 * invoke() must run inside composition.
 */
package com.renmefen.mobile.ui.projects

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.UploadFile
import com.renmefen.mobile.ui.ged.GedFile
import com.renmefen.mobile.ui.ged.GedRepository
import com.renmefen.mobile.ui.ged.GedThumb
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The thumbnails come from files, while mediaState is read only to decide whether loading is
 * shown. So a null mediaState with a non-empty files list shows both the progress bar and the
 * thumbnails.
 */
internal class ProjectTaskMediaContent(private val files: List<ProjectTaskMediaItem>, private val canUpload: Boolean, private val repo: ProjectRepository?, private val scope: CoroutineScope, private val uuid: String, private val taskState: MutableState<ProjectTask>, private val store: AuthStore, private val mediaState: MutableState<List<ProjectTaskMediaItem>?>, private val gedRepo: GedRepository, private val canDeleteMedia: Boolean, private val viewingState: MutableState<GedFile?>, private val deleteMediaMissingState: MutableState<Boolean>, private val uploadingState: MutableState<Boolean>, private val removingMediaState: MutableState<ProjectTaskMediaItem?>, private val uploadMissingState: MutableState<Boolean>, private val errorState: MutableState<String?>, private val mediaMissingState: MutableState<Boolean>) {

    // Uploads are skipped when no project repository is available.
    private fun uploadPhoto(photo: UploadFile) {
        // Copying the nullable repo into the local r lets it be used as non-null inside the
        // coroutine.
        val r = repo ?: return
        // The launch is not awaited, so progress and failure reach the UI only through the states
        // passed along. r fills two separate repository arguments.
        scope.launch { uploadTaskPhoto(r, uuid, photo, store, uploadingState, errorState, taskState, mediaState, r, mediaMissingState, uploadMissingState) }
    }

    @Composable
    operator fun invoke() {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
            // Media list not loaded yet
            if (mediaState.value == null) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = krmPrimary)
            } else if (files.isEmpty()) {
                Text("Aucun fichier sur cette tâche.", color = KrmTheme.Gray.textMuted, style = KrmTheme.captionFont)
            }
            // This check is separate from the loading branch above.
            if (files.isNotEmpty()) {
                Row(modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    for (item in files) {
                        // Keying remember on mediaUuid reruns the conversion only when an item's
                        // uuid changes, not on every recomposition.
                        val file = remember(item.mediaUuid) {
                            item.toGedFile()
                        }
                        // Items whose conversion yields null are skipped entirely, with no
                        // thumbnail and no remove badge.
                        if (file != null) {
                            Box(contentAlignment = Alignment.TopStart) {
                                GedThumb(file, gedRepo, Modifier.size(72.dp).clip(RoundedCornerShape(8.dp)).clickable {
                                    viewingState.value = file
                                })
                                // Remove badge in the top-end corner, disabled while an upload runs
                                if (canDeleteMedia && !deleteMediaMissingState.value && item.mediaUuid != null) {
                                    Box(modifier = Modifier.align(Alignment.TopEnd).size(26.dp).clip(RoundedCornerShape(13.dp)).clickable(enabled = !uploadingState.value, onClick = {
                                        removingMediaState.value = item
                                    }), contentAlignment = Alignment.Center) {
                                        Icon(imageVector = Icons.Filled.Close, contentDescription = "Retirer le fichier", modifier = Modifier.size(16.dp), tint = KrmTheme.danger)
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Upload controls are hidden entirely, rather than disabled, when uploadMissingState
            // is set.
            if (canUpload && !uploadMissingState.value) {
                // Reading uploadingState here makes the buttons recompose and show busy whenever
                // an upload starts or ends.
                val busy = uploadingState.value
                val onError = { e: String ->
                    errorState.value = e
                }
                val onPicked = { file: UploadFile ->
                    uploadPhoto(file)
                }
                ProjPhotoButtons("file", busy, onError, onPicked)
            }
        }
    }
}
