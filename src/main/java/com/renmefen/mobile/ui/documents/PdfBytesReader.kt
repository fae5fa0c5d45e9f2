package com.renmefen.mobile.ui.documents

import android.content.Context
import android.net.Uri

/**
 * Reads a picked PDF URI into bytes. Returns null when the stream can't be
 * opened or read.
 */
internal fun readPdfBytes(context: Context, uri: Uri): ByteArray? = try {
    context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
} catch (e: Throwable) {
    // Any Throwable, including OutOfMemoryError from readBytes, maps to null.
    null
}
