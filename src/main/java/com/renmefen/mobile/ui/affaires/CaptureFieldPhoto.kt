/*
 * Turns a captured photo file into a prepared picked file off the main thread, then passes it to
 * the caller or sets an error.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Capture une photo : lecture + préparation hors thread principal. */
suspend fun captureFieldPhoto(
    onChange: (PickedFile) -> Unit,
    file: File,
    error: MutableState<String?>,
) {
    val prepared = withContext(Dispatchers.Default) {
        // Any read failure yields null, and the file is deleted only after a successful read.
        file.runCatching { readBytes().also { file.delete() } }
            .getOrNull()
            ?.let {
                preparePhoto(
                    PickedFile("photo-${System.currentTimeMillis()}.jpg", it, "image/jpeg"),
                )
            }
    }
    if (prepared == null) {
        error.value = "Photo illisible."
    } else {
        error.value = null
        onChange(prepared)
    }
}
