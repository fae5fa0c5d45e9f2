package com.renmefen.mobile.ui.maintenance

import android.content.Context
import android.net.Uri

/** Read a picked gallery photo's bytes (null if the stream can't be opened). */
internal fun readGalleryBytes(context: Context, uri: Uri): ByteArray? =
    context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
