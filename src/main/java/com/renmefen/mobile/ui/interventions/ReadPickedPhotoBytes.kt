package com.renmefen.mobile.ui.interventions

import android.content.Context
import android.net.Uri

/** Octets de la photo sélectionnée, ou null si illisible. Bloquant. */
internal fun readPickedPhotoBytes(context: Context, uri: Uri): ByteArray? {
    // Any exception, or a null stream from the resolver, yields null instead of throwing.
    return runCatching {
        context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
    }.getOrNull()
}
