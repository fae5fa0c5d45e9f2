package com.renmefen.mobile.ui.documents

import android.content.Context
import android.net.Uri

/** Reads the raw bytes at [uri]; null when no stream opens or on failure. */
internal fun readPhotoBytes(context: Context, uri: Uri): ByteArray? =
    runCatching {
        // use closes the stream even if reading throws, and runCatching turns that throw into
        // null.
        context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
    }.getOrNull()
