/*
 * Helpers for an inspection point screen: thin accessors over Compose state holders, save guards
 * that build the PATCH payload, photo deletion and upload-error reporting. saveResult and
 * saveField both hand a body to the caller's onSave and share the saving flag. The flag is set
 * before onSave and cleared only when onSave calls its onDone callback, so further saves are
 * dropped until then. deleteMedia and reportUploadError run in coroutines, showing a snackbar on
 * success or on a known failure and passing any other throwable to onError.
 */
package com.renmefen.mobile.ui.maintenance

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.ApiException
import com.renmefen.mobile.data.OutboxFullException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.OfflineOutbox
import com.renmefen.mobile.ui.ged.jpegForUpload
import java.util.concurrent.CancellationException

/**
 * Each accessor pair only gets or sets the state value; the numeric entry is kept as raw text and
 * is parsed only in buildResultBody.
 */
private fun MutableState<String>.readNumeric() = value

private fun MutableState<String>.writeNumeric(value: String) { this.value = value }

private fun MutableState<String>.readText() = value

private fun MutableState<String>.writeText(value: String) { this.value = value }

private fun MutableState<String>.readObservations() = value

private fun MutableState<String>.writeObservations(value: String) { this.value = value }

private fun MutableState<String>.readCorrective() = value

private fun MutableState<String>.writeCorrective(value: String) { this.value = value }

private fun MutableState<Boolean?>.readYesNo() = value

private fun MutableState<Boolean?>.writeYesNo(value: Boolean?) { this.value = value }

private fun MutableState<Int?>.readRating() = value

private fun MutableState<Int?>.writeRating(value: Int?) { this.value = value }

private fun MutableState<Boolean>.readSaving() = value

private fun MutableState<Boolean>.writeSaving(value: Boolean) { this.value = value }

private fun MutableState<Boolean>.readUploading() = value

private fun MutableState<Boolean>.writeUploading(value: Boolean) { this.value = value }

private fun MutableState<String?>.readPendingFieldName() = value

private fun MutableState<String?>.writePendingFieldName(value: String?) { this.value = value }

/** Construit le payload du point : seule la valeur correspondant au type de résultat est renseignée. */
private fun buildResultBody(
    type: String,
    result: InspectionResultDto,
    numeric: MutableState<String>,
    text: MutableState<String>,
    yesNo: MutableState<Boolean?>,
    rating: MutableState<Int?>,
    observations: MutableState<String>,
    corrective: MutableState<String>,
    status: String? = null,
): UpdateResultBody =
    UpdateResultBody(
        status = status,
        numericValue = if (type == "value") numeric.readNumeric().replace(',', '.').toDoubleOrNull() else null,
        textValue = if (type == "text") text.readText().ifBlank { null } else null,
        yesNoValue = if (type == "yes_no") yesNo.readYesNo() else null,
        ratingValue = if (type == "rating") rating.readRating() else null,
        observations = observations.readObservations().ifBlank { null },
        correctiveActions = if (result.status == "non_conform") corrective.readCorrective().ifBlank { null } else null,
    )

/** Sauvegarde l'état complet du point (un seul PATCH), avec spinner de garde. */
internal fun saveResult(
    readOnly: Boolean,
    onSave: (UpdateResultBody, onDone: () -> Unit) -> Unit,
    saving: MutableState<Boolean>,
    type: String,
    result: InspectionResultDto,
    numeric: MutableState<String>,
    text: MutableState<String>,
    yesNo: MutableState<Boolean?>,
    rating: MutableState<Int?>,
    observations: MutableState<String>,
    corrective: MutableState<String>,
    status: String? = null,
) {
    // If onSave never calls onDone, saving stays true and every later save is silently ignored.
    if (readOnly || saving.readSaving()) return
    saving.writeSaving(true)
    // The body is built from the current state at call time. For example, type "value" with
    // numeric "12,5" sends valueNumeric 12.5, while "abc" sends null; the other typed values are
    // always null. correctiveMeasures is sent only when result.status, the already stored status
    // and not the status argument, is "non_conform".
    onSave(
        buildResultBody(type, result, numeric, text, yesNo, rating, observations, corrective, status),
    ) { saving.writeSaving(false) }
}

/** Sauvegarde rapide d'un seul champ sans rebâtir tout le payload. */
internal fun saveField(
    readOnly: Boolean,
    onSave: (UpdateResultBody, onDone: () -> Unit) -> Unit,
    saving: MutableState<Boolean>,
    field: String,
    value: String,
) {
    // This checks the same saving flag as saveResult, so with one shared state a quick field save
    // also blocks a full save until its onDone runs.
    if (readOnly || saving.readSaving()) return
    saving.writeSaving(true)
    onSave(UpdateResultBody(fieldName = field, fieldValue = value)) { saving.writeSaving(false) }
}

/** Supprime une photo via l'API puis notifie l'appelant. */
internal fun deleteMedia(
    repo: MaintenanceRepository?,
    scope: CoroutineScope,
    onPhotoRemoved: (Long) -> Unit,
    snackbar: SnackbarHostState,
    onError: (Throwable) -> Unit,
    media: InspectionPhotoDto,
) {
    // Without a repository or a media id, the function returns with no snackbar and no error
    // callback.
    if (repo == null) return
    val id = media.id ?: return
    scope.launch {
        try {
            // onPhotoRemoved runs only after the API delete returns, so the caller's list is left
            // unchanged when the delete throws.
            repo.deleteInspectionPhoto(id)
            onPhotoRemoved(id)
            snackbar.showSnackbar("Pièce jointe supprimée")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Other exceptions from the delete, from onPhotoRemoved or from the snackbar all end
            // up here.
            onError(e)
        }
    }
}

/**
 * These hold the id of the media being opened and whether the video source choice is shown.
 */
private fun MutableState<Long?>.readOpeningMediaId() = value

private fun MutableState<Long?>.writeOpeningMediaId(value: Long?) { this.value = value }

private fun MutableState<Boolean>.readShowVideoSource() = value

private fun MutableState<Boolean>.writeShowVideoSource(value: Boolean) { this.value = value }

/**
 * Message à afficher pour un échec d'upload connu (fichier trop volumineux, validation,
 * fichier illisible, file d'envoi saturée) ; `null` pour toute autre erreur.
 */
internal fun uploadErrorMessage(t: Throwable): String? = when {
    // 413 : fichier au-delà de la limite serveur.
    t is ApiException && t.code == "HTTP_413" ->
        "Fichier trop volumineux (refusé par le serveur)."
    // A validation error shows the exception's own message; if that message is null, the branch
    // yields null and reportUploadError passes the error to onError instead.
    t is ApiException && t.code == "VALIDATION" -> t.message
    t is MediaReadException -> t.message // fichier illisible
    t is OutboxFullException -> t.message // file d'envoi saturée
    else -> null
}

/** Affiche le message connu en snackbar, sinon délègue l'erreur à [onError]. */
internal suspend fun reportUploadError(snackbar: SnackbarHostState, onError: (Throwable) -> Unit, t: Throwable) {
    // For example, an ApiException with code "HTTP_413" shows the fixed size message, while any
    // unlisted error, such as a network failure, goes to onError.
    val permanent = uploadErrorMessage(t)
    if (permanent != null) snackbar.showSnackbar(permanent) else onError(t)
}

/**
 * Upload progress is held as display text, and the uploading field name is nullable.
 */
private fun MutableState<String>.readUploadProgress() = value

private fun MutableState<String>.writeUploadProgress(value: String) { this.value = value }

private fun MutableState<String?>.readUploadField() = value

private fun MutableState<String?>.writeUploadField(value: String?) { this.value = value }

/*
 * Uploads a batch of inspection media one after another on a coroutine and reports the outcome in
 * a single French snackbar, while shared Compose states hold the busy flag, the active field and
 * the progress text. Each item goes through a caller-supplied send function. queuedPhoto is one
 * such sender: it returns a DTO when the photo was uploaded and null when it was kept for later.
 * The states are reset before the snackbar is shown because showSnackbar suspends until the
 * message is dismissed.
 */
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
