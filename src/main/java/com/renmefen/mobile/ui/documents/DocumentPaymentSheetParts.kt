package com.renmefen.mobile.ui.documents

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.core.content.FileProvider
import com.renmefen.mobile.Brand
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.UploadFile
import com.renmefen.mobile.ui.affaires.PickedFile
import com.renmefen.mobile.ui.theme.KrmTheme
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Reste à payer du document, rappelé en tête de la feuille de paiement. */
@Composable
internal fun DocumentPaymentAmountDue(due: Double, d: DocDetail, primary: Color) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Reste à payer", Modifier.weight(1f), style = KrmTheme.bodyFont, color = KrmTheme.Gray.g700)
        Text(docFmtMoney(due, d.currency) ?: "—", style = KrmTheme.font(15, FontWeight.Bold), color = primary)
    }
}

/** Photo d'un justificatif : fichier temporaire sous cache/camera partagé par le FileProvider, puis appareil photo. */
internal fun takePhoto(
    context: Context,
    camera: ManagedActivityResultLauncher<Uri, Boolean>,
    cameraFile: MutableState<File?>,
    error: MutableState<String?>,
) {
    try {
        val dir = File(context.cacheDir, "camera").apply { mkdirs() }
        val file = File.createTempFile("justif_", ".jpg", dir)
        cameraFile.value = file
        camera.launch(FileProvider.getUriForFile(context, Brand.FILE_AUTHORITY, file))
    } catch (e: Exception) {
        error.value = "Appareil photo indisponible."
    }
}

/** Enregistre le paiement : facture d'achat par `buying/payments`, sinon JSON sans justificatif, multipart (`proofs[]`) sinon. */
internal fun documentPaymentSheetSave(
    repo: DocumentRepository?,
    amountValue: Double?,
    canSave: Boolean,
    scope: CoroutineScope,
    onSaved: (DocDetail) -> Unit,
    d: DocDetail,
    proofs: SnapshotStateList<PickedFile>,
    store: AuthStore,
    saving: MutableState<Boolean>,
    error: MutableState<String?>,
    date: MutableState<String>,
    method: MutableState<String>,
    reference: MutableState<String>,
    notes: MutableState<String>,
) {
    val r = repo ?: return
    // canSave is read at composition: a second tap before the next one is stopped by saving.
    if (!canSave || amountValue == null || saving.value) return
    // Set before launching, so a second tap that comes before the coroutine starts is stopped.
    saving.value = true
    scope.launch {
        error.value = null
        try {
            val body = DocPaymentBody(
                date.value.trim(), amountValue, method.value,
                reference.value.trim().ifBlank { null }, notes.value.trim().ifBlank { null },
            )
            val files = proofs.map { UploadFile("proofs[]", it.name, it.bytes, it.mime) }
            val saved = if (d.isBuyingInvoice) r.storeBuyingPayment(d.uuid, body.date, body.amount, body.method, files)
            else if (proofs.isEmpty()) r.recordPayment(d.uuid, body)
            else r.recordPaymentWithProofs(d.uuid, body, files)
            onSaved(saved)
        } catch (e: Exception) {
            error.value = store.errorText(e)
        }
        saving.value = false
    }
}
