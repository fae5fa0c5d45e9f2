/*
 * Suspend helpers that read photo bytes on the IO dispatcher, either from a camera file or from a
 * gallery Uri. Both then pass the possibly-null bytes, with the scope, callbacks and field, to
 * projPhotoButtonsDeliver, so both sources share one delivery path.
 */
package com.renmefen.mobile.ui.projects

import android.content.Context
import android.net.Uri
import com.renmefen.mobile.data.UploadFile
import com.renmefen.mobile.ui.affaires.readPickedFile
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Lecture out-of-main de la photo caméra puis suppression du fichier. */
internal suspend fun projPhotoCameraTask(
    file: File,
    scope: CoroutineScope,
    onError: (String) -> Unit,
    onPhoto: (UploadFile) -> Unit,
    field: String,
) {
    // Blocking file IO runs off the caller's dispatcher. Delivery then resumes in the caller's
    // context.
    val bytes = withContext(Dispatchers.IO) {
        // Any read or delete failure becomes null instead of an exception.
        runCatching {
            val b = file.readBytes()
            // The file is deleted only after a successful read, and delete's boolean result is not
            // checked.
            file.delete()
            b
        }.getOrNull()
    }
    // Bytes may be null here and are passed through unchanged.
    projPhotoButtonsDeliver(scope, onError, onPhoto, field, bytes)
}

/** Lecture out-of-main de la photo galerie via [readPickedFile]. */
internal suspend fun projPhotoGalleryTask(
    context: Context,
    uri: Uri,
    scope: CoroutineScope,
    onError: (String) -> Unit,
    onPhoto: (UploadFile) -> Unit,
    field: String,
) {
    // If readPickedFile returns null, the safe call yields null bytes.
    val bytes = withContext(Dispatchers.IO) { readPickedFile(context, uri)?.bytes }
    projPhotoButtonsDeliver(scope, onError, onPhoto, field, bytes)
}
