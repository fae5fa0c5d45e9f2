package com.renmefen.mobile.ui.expenses

import android.content.Context
import android.net.Uri

/** Read a gallery-picked image's bytes, or null if it can't be opened or read. */
internal suspend fun readUriBytes(context: Context, uri: Uri): ByteArray? =
    runCatching {
        // Null when the provider gives no stream or any read fails.
        context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
    }.getOrNull()
