/*
 * Turns a captured camera file into a JPEG PickedFile held in Compose state. If the bytes cannot
 * be read or are empty, it sets a French error instead.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.runtime.MutableState

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun handleCameraPhoto(
    f: File,
    localError: MutableState<String?>,
    file: MutableState<PickedFile?>,
) {
    val bytes = withContext(Dispatchers.IO) { readCameraBytes(f) }
    // Null means the read threw. An empty file is also rejected.
    if (bytes == null || bytes.isEmpty()) {
        localError.value = "Photo illisible."
    } else {
        // The name is stamped with the clock in milliseconds, and the MIME type is always JPEG.
        file.value = PickedFile(
            "photo-${System.currentTimeMillis()}.jpg",
            bytes,
            "image/jpeg",
        )
        localError.value = null
    }
}
