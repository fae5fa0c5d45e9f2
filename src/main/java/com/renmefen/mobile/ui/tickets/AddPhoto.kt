package com.renmefen.mobile.ui.tickets

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.renmefen.mobile.ui.ged.jpegForUpload
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Réduit la photo en JPEG et l'ajoute aux pièces jointes en attente. Des octets nuls ou vides sont ignorés. */
internal fun addPhoto(
    scope: CoroutineScope, pending: SnapshotStateList<TicketPendingFile>, preparing: MutableState<Boolean>,
    error: MutableState<String?>, raw: ByteArray?,
) {
    if (raw == null || raw.isEmpty()) return
    scope.launch {
        preparing.value = true
        error.value = null
        try {
            pending.add(TicketPendingFile("photo_${System.currentTimeMillis()}.jpg", "image/jpeg", jpegForUpload(raw)))
        } catch (e: Exception) {
            error.value = "Photo illisible : " + (e.message ?: "format non pris en charge")
        }
        preparing.value = false
    }
}
