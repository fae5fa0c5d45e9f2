package com.renmefen.mobile.ui.expenses

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.renmefen.mobile.ui.forms.ServerFormSchema
import com.renmefen.mobile.ui.ged.jpegForUpload
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Réduit la photo en JPEG, vérifie la taille maximale autorisée par le schéma des lignes puis
 * ajoute le ticket et son aperçu à [pending]. Des octets nuls ou vides sont ignorés.
 */
internal fun addPhoto(
    scope: CoroutineScope,
    pending: SnapshotStateList<PendingReceipt>,
    preparingPhoto: MutableState<Boolean>,
    error: MutableState<String?>,
    lineSchema: MutableState<ServerFormSchema?>,
    raw: ByteArray?,
) {
    if (raw == null || raw.isEmpty()) return
    scope.launch {
        preparingPhoto.value = true
        error.value = null
        try {
            val reduced = jpegForUpload(raw)
            if (reduced.size > ExpenseLineForm.receiptMaxKb(lineSchema.value) * 1024L) {
                error.value = "Justificatif trop lourd (" + ExpenseLineForm.receiptMaxLabel(lineSchema.value) + " maximum)."
            } else {
                pending.add(PendingReceipt(reduced, decodePreview(reduced)))
            }
        } catch (e: Exception) {
            error.value = "Photo illisible : " + (e.message ?: "format non pris en charge")
        }
        preparingPhoto.value = false
    }
}
