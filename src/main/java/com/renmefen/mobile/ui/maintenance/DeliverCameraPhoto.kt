package com.renmefen.mobile.ui.maintenance

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Read the taken photo on the IO dispatcher and deliver its bytes back in the caller's context. */
private suspend fun deliverCameraPhoto(file: File, onBytes: (ByteArray) -> Unit) {
    val bytes = withContext(Dispatchers.IO) { readCameraPhotoBytes(file) }
    // Runs after withContext returns, back on the caller's dispatcher, not IO.
    onBytes(bytes)
}
