/*
 * Uploads a photo to the current task and refreshes the task's media list, which lives in Compose
 * state owned by the caller. If the upload returns items, they replace the list; otherwise
 * loadMedia reloads it. A missing server route sets uploadMissing and a fixed message, and other
 * failures get store.errorText.
 */
package com.renmefen.mobile.ui.projects

import androidx.compose.runtime.MutableState

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.UploadFile

internal suspend fun uploadTaskPhoto(
    uploadRepository: ProjectRepository,
    uuid: String,
    photo: UploadFile,
    store: AuthStore,
    uploading: MutableState<Boolean>,
    error: MutableState<String?>,
    task: MutableState<ProjectTask>,
    media: MutableState<List<ProjectTaskMediaItem>?>,
    repository: ProjectRepository,
    mediaMissing: MutableState<Boolean>,
    uploadMissing: MutableState<Boolean>,
) {
    uploading.value = true
    error.value = null
    try {
        val taskId = task.value.id
        // Two repositories are passed in: uploadRepository sends the file, and repository is used
        // only by the loadMedia fallback.
        val res = uploadRepository.uploadTaskMedia(uuid, taskId, photo)
        // Use the returned list when the server sends one, otherwise reload the media
        res.items?.let { media.value = it } ?: run {
            loadMedia(repository, uuid, store, task, media, mediaMissing, error)
        }
    } catch (e: Exception) {
        if (e.isProjRouteMissing()) {
            // Nothing in this function sets uploadMissing back to false.
            uploadMissing.value = true
            error.value = "L'envoi de photos sur une tâche n'est pas encore disponible sur votre serveur KRM."
        } else {
            error.value = store.errorText(e)
        }
    }
    uploading.value = false
}
