/*
 * Reads a photo URI whole into memory; any exception or null stream yields null.
 */
package com.renmefen.mobile.ui.tickets

import android.content.Context
import android.net.Uri

fun readPhotoBytes(context: Context, uri: Uri): ByteArray? =
    runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
