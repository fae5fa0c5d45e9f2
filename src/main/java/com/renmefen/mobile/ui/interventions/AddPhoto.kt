package com.renmefen.mobile.ui.interventions

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.ged.jpegForUpload
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Réduit la photo en JPEG puis l'envoie comme pièce jointe « photo ». Des octets nuls ou vides sont ignorés. */
internal suspend fun addPhoto(
    scope: CoroutineScope, preparing: MutableState<Boolean>, error: MutableState<String?>,
    repo: InterventionRepository, store: AuthStore, uuid: String, context: Context,
    detail: MutableState<InterventionDetail?>, loading: MutableState<Boolean>, actionBusy: MutableState<Boolean>,
    bytes: ByteArray?,
) {
    if (bytes == null || bytes.isEmpty()) return
    preparing.value = true
    error.value = null
    val reduced = try { jpegForUpload(bytes) } catch (e: Exception) {
        error.value = "Photo illisible : " + (e.message ?: "format non pris en charge")
        null
    }
    preparing.value = false
    if (reduced != null) {
        upload(repo, store, uuid, context, detail, error, loading, scope, actionBusy, reduced,
            "photo_${System.currentTimeMillis()}.jpg", "image/jpeg", type = "photo")
    }
}

/** Envoie une pièce jointe puis relit le détail pour l'afficher. */
internal fun upload(
    repo: InterventionRepository, store: AuthStore, uuid: String, context: Context,
    detail: MutableState<InterventionDetail?>, error: MutableState<String?>, loading: MutableState<Boolean>,
    scope: CoroutineScope, actionBusy: MutableState<Boolean>, bytes: ByteArray, filename: String, mime: String,
    type: String,
) {
    scope.launch {
        actionBusy.value = true
        try {
            interventionDetailUploadSent(repo, uuid, bytes, filename, mime, type)
            loadInterventionDetail(repo, uuid, store, error, detail, loading)
        } catch (e: Exception) {
            error.value = store.errorText(e)
        }
        actionBusy.value = false
    }
}
