/*
 * Captures photos and videos for an inspection result into temporary cache files and sends them,
 * or files picked through a URI, to the server. The launch functions create the temp file, store
 * it in a MutableState, and pass its FileProvider URI to the launcher. The capture callbacks later
 * read that same state, so a launch must always come before its callback. Every send goes through
 * resultCardQueuedFile, which uses the offline outbox when a session exists and otherwise uploads
 * directly through the repository.
 */
package com.renmefen.mobile.ui.maintenance

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import com.renmefen.mobile.Brand
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.OfflineOutbox
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Copie l'[uri] dans un fichier temporaire puis l'envoie (ou le met en file) via [resultCardQueuedFile].
 * Le fichier temporaire est supprimé ensuite, que l'envoi réussisse ou non.
 */
internal suspend fun resultCardSendUriStreamed(
    context: Context,
    authStore: AuthStore,
    result: InspectionResultDto,
    queueLabel: String,
    repo: MaintenanceRepository,
    uri: Uri,
    mime: String,
    prefix: String,
    fieldName: String? = null,
): InspectionPhotoDto? {
    // The resolver's type is preferred, and the caller's mime is used only when the resolver
    // returns null.
    val resolved = context.contentResolver.getType(uri) ?: mime
    // The extension helper depends on whether a field name is given, so field uploads and plain
    // media can get different extensions for the same type.
    val ext = if (fieldName != null) guessExt(resolved) else mediaExt(resolved)
    // The copy runs on the IO dispatcher, and a null result becomes a MediaReadException before
    // any upload is attempted.
    val file = withContext(Dispatchers.IO) { copyUriToTemp(context, uri, ext) }
        ?: throw MediaReadException()
    try {
        // With prefix "doc", a clock of 12345 and ext "pdf", the name is "doc_12345.pdf".
        val name = "${prefix}_${System.currentTimeMillis()}.$ext"
        return resultCardQueuedFile(authStore, result, queueLabel, repo, file, resolved, name, fieldName)
    } finally {
        // Because this is in finally, the temp copy is removed on success and also when the upload
        // throws.
        withContext(NonCancellable + Dispatchers.IO) { file.delete() }
    }
}

/** Envoie un fichier de résultat via l'outbox hors ligne (mis en file si besoin) ; sans session, envoi direct. */
internal suspend fun resultCardQueuedFile(
    authStore: AuthStore,
    result: InspectionResultDto,
    queueLabel: String,
    repo: MaintenanceRepository,
    file: File,
    mime: String,
    name: String,
    fieldName: String? = null,
): InspectionPhotoDto? {
    // Without a session nothing is queued, so a failed direct upload propagates to the caller.
    val session = authStore.session
        ?: return repo.uploadInspectionMedia(result.id, file, mime, name, fieldName = fieldName)
    // Every file uses the multipart field "photo", videos included. "field_name" is sent only when
    // fieldName is non-blank, and onlineUpload repeats the direct call used when there is no
    // session.
    return OfflineOutbox.uploadOrQueue(
        session = session,
        kind = "inspection_photo",
        label = queueLabel,
        path = repo.resultPhotosPath(result.id),
        field = "photo",
        fileName = name,
        mime = mime,
        fields = if (fieldName.isNullOrBlank()) emptyMap() else mapOf("field_name" to fieldName),
        source = OfflineOutbox.OutboxSource.FromFile(file),
        call = { repo.uploadInspectionMedia(result.id, file, mime, name, fieldName = fieldName) },
    )
}

/** Callback de capture photo : envoie le fichier capturé, sinon le supprime. */
private fun cameraCaptureResult(
    repo: MaintenanceRepository?,
    cameraFile: MutableState<File?>,
    authStore: AuthStore,
    result: InspectionResultDto,
    queueLabel: String,
    scope: CoroutineScope,
    uploading: MutableState<Boolean>,
    uploadField: MutableState<String?>,
    snackbar: SnackbarHostState,
    onPhotoAdded: (InspectionPhotoDto) -> Unit,
    uploadProgress: MutableState<Float>,
    onError: (Throwable) -> Unit,
    success: Boolean,
) {
    // This file was stored by launchCamera before the camera opened.
    val file = cameraFile.value
    // If repo is null, the photo is not sent and the file is deleted, even when capture succeeded.
    if (success && file != null && repo != null) {
        // The MIME type is fixed to image/jpeg, the temp file name is reused as the upload name,
        // and no field name is sent.
        resultCardUploadAll(
            repo,
            scope,
            uploading,
            uploadField,
            snackbar,
            onPhotoAdded,
            uploadProgress,
            onError,
            listOf(file),
            "photo",
            deleteAfter = true,
            upload = { f -> resultCardQueuedFile(authStore, result, queueLabel, repo, f, "image/jpeg", f.name) },
        )
    } else {
        // Cleans up after a cancelled or failed capture.
        file?.delete()
    }
}


/** Crée un fichier temporaire dans le cache et ouvre l'appareil photo dessus. */
internal fun launchCamera(
    context: android.content.Context,
    cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    cameraFile: MutableState<File?>,
) {
    val dir = File(context.cacheDir, "camera").apply { mkdirs() }
    val file = File.createTempFile("inspection_", ".jpg", dir)
    // Set before launching so the result callback can find the file.
    cameraFile.value = file
    // getUriForFile throws IllegalArgumentException if the file is outside the paths configured
    // for this authority.
    val uri = FileProvider.getUriForFile(context, com.renmefen.mobile.Brand.FILE_AUTHORITY, file)
    cameraLauncher.launch(uri)
}

/** Callback de capture vidéo : envoie le fichier capturé s'il n'est pas vide, sinon le supprime. */
private fun videoCaptureResult(
    repo: MaintenanceRepository?,
    videoFile: MutableState<File?>,
    authStore: AuthStore,
    result: InspectionResultDto,
    queueLabel: String,
    scope: CoroutineScope,
    uploading: MutableState<Boolean>,
    uploadField: MutableState<String?>,
    snackbar: SnackbarHostState,
    onPhotoAdded: (InspectionPhotoDto) -> Unit,
    uploadProgress: MutableState<Float>,
    onError: (Throwable) -> Unit,
    success: Boolean,
) {
    val f = videoFile.value
    // The length check rejects a reported success that left an empty file, which is then deleted.
    if (success && f != null && f.length() > 0 && repo != null) {
        resultCardUploadAll(
            repo,
            scope,
            uploading,
            uploadField,
            snackbar,
            onPhotoAdded,
            uploadProgress,
            onError,
            listOf(f),
            "vidéo",
            deleteAfter = true,
            upload = { v -> resultCardQueuedFile(authStore, result, queueLabel, repo, v, "video/mp4", v.name) },
        )
    } else {
        f?.delete()
    }
}

/** Crée un fichier MP4 temporaire dans le cache et lance la capture vidéo dessus. */
private fun launchVideoCapture(
    context: android.content.Context,
    videoCaptureLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    videoFile: MutableState<File?>,
) {
    // Videos go in "inspections", while photos use a separate "camera" directory.
    val dir = File(context.cacheDir, "inspections").apply { mkdirs() }
    val f = File.createTempFile("capture_", ".mp4", dir)
    videoFile.value = f
    val uri = FileProvider.getUriForFile(context, com.renmefen.mobile.Brand.FILE_AUTHORITY, f)
    videoCaptureLauncher.launch(uri)
}
