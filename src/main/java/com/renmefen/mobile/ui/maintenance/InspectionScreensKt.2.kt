/*
 * Uploads a batch of inspection media one after another on a coroutine and reports the outcome in
 * a single French snackbar, while shared Compose states hold the busy flag, the active field and
 * the progress text. Each item goes through a caller-supplied send function. queuedPhoto is one
 * such sender: it returns a DTO when the photo was uploaded and null when it was kept for later.
 * The states are reset before the snackbar is shown because showSnackbar suspends until the
 * message is dismissed.
 */
package com.renmefen.mobile.ui.maintenance

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.OfflineOutbox
import com.renmefen.mobile.ui.ged.jpegForUpload
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Sends each item in turn, then shows one snackbar summing up the added, queued and failed ones.
private fun <T> uploadAll(
    repo: MaintenanceRepository?,
    scope: CoroutineScope,
    uploading: MutableState<Boolean>,
    uploadField: MutableState<String?>,
    snackbar: SnackbarHostState,
    onPhotoAdded: (InspectionPhotoDto) -> Unit,
    uploadProgress: MutableState<String?>,
    onError: (Throwable) -> Unit,
    items: List<T>,
    noun: String,
    feminine: Boolean,
    fieldName: String,
    send: suspend (T) -> InspectionPhotoDto?,
) {
    // repo is only checked for null here; a batch that is already running blocks a new one.
    if (repo == null || items.isEmpty() || uploading.value) return
    uploading.value = true; uploadField.value = fieldName
    scope.launch {
        var ok = 0; var queued = 0
        val errors = mutableListOf<Throwable>()
        items.forEachIndexed { i, item ->
            uploadProgress.value = (if (items.size > 1) "Envoi ${i + 1}/${items.size}…" else "Envoi…")
            try {
                // A null result means the item was queued offline instead of sent.
                val dto = send(item)
                if (dto != null) { onPhotoAdded(dto); ok++ } else queued++
            } catch (ex: CancellationException) {
                // Cancellation is rethrown so that the general catch below does not treat it as a
                // failed item.
                throw ex
            } catch (ex: Exception) {
                errors += ex
            }
        }
        uploading.value = false
        uploadProgress.value = null
        uploadField.value = null
        val e = if (feminine) "e" else ""
        when {
            queued > 0 && errors.isEmpty() -> {
                // Only when more than one item was queued is a count prefix added, for example "3
                // …s — ".
                val cnt = if (queued == 1) "" else "$queued ${noun}s — "
                snackbar.showSnackbar("$cnt" + "Pas de réseau : média enregistré (chiffré) sur l'appareil. Il partira tout seul au retour du réseau.")
            }
            errors.isEmpty() -> {
                // feminine adds "e", so with ok=2 this gives "2 …s ajoutées".
                val msg = if (ok == 1) noun.replaceFirstChar { it.uppercase() } + " ajouté$e" else "$ok ${noun}s ajouté${e}s"
                snackbar.showSnackbar(msg)
            }
            // One failure with nothing added goes to reportUploadError; mixed outcomes show only
            // the first error's reason.
            ok == 0 && errors.size == 1 -> reportUploadError(snackbar, onError, errors.first())
            else -> {
                val reason = uploadErrorMessage(errors.first()) ?: errors.first().message ?: "erreur inconnue"
                val n = errors.size
                // With ok=2, one error and feminine set, this reads "2 ajoutées, 1 échec :
                // reason".
                val head = if (ok == 0) "Aucun$e ajouté$e" else "$ok ajouté$e" + (if (ok > 1) "s" else "")
                snackbar.showSnackbar("$head, $n échec" + (if (n > 1) "s" else "") + " : $reason")
            }
        }
    }
}

// Re-encodes the photo as JPEG; without a session it is sent directly, otherwise the outbox
// sends it or keeps it for later.
internal suspend fun queuedPhoto(store: AuthStore, dto: InspectionResultDto, queueLabel: String, repository: MaintenanceRepository, raw: ByteArray): InspectionPhotoDto? {
    val r = repository; val bytes = jpegForUpload(raw)
    // Without a session, the upload is attempted directly and any exception reaches the caller.
    val session = store.session ?: return r.uploadPhoto(dto.id, bytes)
    // The trailing lambda hands the outbox the same direct upload to try, with the JPEG bytes as
    // the source it keeps.
    return OfflineOutbox.uploadOrQueue(session, "inspection_photo", queueLabel, r.resultPhotosPath(dto.id), "photo",
        "inspection.jpg", "image/jpeg", emptyMap(), OfflineOutbox.OutboxSource.Bytes(bytes)) { r.uploadPhoto(dto.id, bytes) }
}
