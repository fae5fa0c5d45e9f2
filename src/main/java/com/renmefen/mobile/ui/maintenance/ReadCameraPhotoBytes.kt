package com.renmefen.mobile.ui.maintenance

import java.io.File

/** Read the captured picture's bytes and delete the temp file. */
internal fun readCameraPhotoBytes(file: File): ByteArray {
    val bytes = file.readBytes()
    // Reached only after a successful read; a failed read throws before deleting.
    file.delete()
    return bytes
}
