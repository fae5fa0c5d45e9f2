/*
 * Reads a picked document into memory off the main thread, then either rejects it, passes image
 * types to addPhoto, or queues it as a pending attachment. The caller's preparing and error states
 * frame the work: error is cleared at the start and preparing is set back to false when the
 * function returns.
 */
package com.renmefen.mobile.ui.tickets

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Lit un fichier ; les images sont redirigées vers [addPhoto]. */
suspend fun pickDocument(
    context: Context, uri: Uri, maxBytes: Long,
    pending: SnapshotStateList<TicketPendingFile>,
    preparing: MutableState<Boolean>, error: MutableState<String?>, scope: CoroutineScope,
) {
    preparing.value = true; error.value = null
    val mime = context.contentResolver.getType(uri) ?: "application/octet-stream"
    // A provider that supplies no display name gets a millisecond timestamp name instead.
    val name = withContext(Dispatchers.IO) { readDocumentName(context, uri) }
        ?: "fichier_${System.currentTimeMillis()}"
    val bytes = withContext(Dispatchers.IO) { readDocumentBytes(context, uri) }
    when {
        // A failed read (null) and an empty file get the same message, and this check comes first.
        bytes == null || bytes.isEmpty() -> error.value = "Lecture du fichier impossible."
        // Integer division shows whole mebibytes, e.g. 5_242_880 gives "max 5 Mo"; a file of
        // exactly maxBytes is accepted.
        bytes.size > maxBytes -> error.value = "Fichier trop volumineux (max ${maxBytes / 1_048_576} Mo)."
        mime.startsWith("image/") -> addPhoto(scope, pending, preparing, error, bytes)
        else -> pending.add(TicketPendingFile(name, mime, bytes))
    }
    preparing.value = false
}
