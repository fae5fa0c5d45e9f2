package com.renmefen.mobile.ui.documents

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.renmefen.mobile.ui.affaires.PickedFile
import com.renmefen.mobile.ui.affaires.readPickedFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Ajoute un justificatif de paiement s'il reste sous la limite de taille et de nombre (10
 * Mo / 10 pièces jointes).
 */
internal suspend fun addPaymentProof(
    proofs: SnapshotStateList<PickedFile>,
    context: Context,
    uri: Uri,
    error: MutableState<String?>,
) {
    // Reads the file on the IO dispatcher so its bytes are not loaded on the calling thread.
    val file = withContext(Dispatchers.IO) { readPickedFile(context, uri) }
    when {
        file == null -> setPaymentError(error, "Fichier illisible.")
        // 10_485_760 is 10 × 1024 × 1024 bytes; a file of exactly that size passes.
        file.bytes.size > 10_485_760 ->
            setPaymentError(error, "Justificatif trop lourd (10 Mo maximum).")
        // Checked after size, so an oversized file reports the size error even when ten proofs
        // exist.
        proofs.size >= 10 -> setPaymentError(error, "10 justificatifs maximum.")
        else -> {
            proofs.add(file)
            // Clears any earlier error once a proof is accepted.
            setPaymentError(error, null)
        }
    }
}

/** Met à jour le message d'erreur affiché (null pour l'effacer). */
internal fun setPaymentError(
    error: MutableState<String?>,
    value: String?,
) {
    error.value = value
}
