package com.renmefen.mobile.ui.expenses

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.renmefen.mobile.ui.forms.ServerFormSchema
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Read the temp file the camera just wrote on the IO dispatcher, deleting it afterwards,
 * then hand the in-memory bytes to [addPhoto].
 */
internal suspend fun addCameraPhoto(
    file: File,
    scope: CoroutineScope,
    pending: SnapshotStateList<PendingReceipt>,
    preparingPhoto: MutableState<Boolean>,
    error: MutableState<String?>,
    lineSchema: MutableState<ServerFormSchema?>,
) {
    // Reads on the IO dispatcher to keep file access off the caller's thread. If readBytes throws,
    // delete() is skipped and the temp file remains.
    val data = withContext(Dispatchers.IO) { readPhotoBytes(file) }
    // Resumes on the caller's context with non-null bytes.
    addPhoto(scope, pending, preparingPhoto, error, lineSchema, data)
}
