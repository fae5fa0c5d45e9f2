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
private fun saveResult(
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
private fun saveField(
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
private fun deleteMedia(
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
        } catch (e: Exception) {
            // Exceptions from the delete, from onPhotoRemoved or from the snackbar all end up
            // here.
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
