/*
 * Saves one inspection result and then updates the matching row in the shared results state so the
 * screen shows the change. A non-null reply from the save replaces that row's data through
 * mergeInspectionResult. A null reply means the row is edited from the request body and a snackbar
 * says the data was kept on the device.
 */
package com.renmefen.mobile.ui.maintenance

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.OfflineOutbox
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Enregistre le résultat d'un point de contrôle — via l'outbox si un compte est connecté
 * (hors-ligne ⇒ mis en file, rejoué à la reconnexion), sinon un essai direct.
 */
internal suspend fun saveInspectionResult(
    store: AuthStore,
    dto: InspectionResultDto,
    repository: MaintenanceRepository,
    body: UpdateResultBody,
    scope: CoroutineScope,
    done: () -> Unit,
    results: MutableState<List<InspectionResultDto>>,
    snackbar: SnackbarHostState,
    writeDisabled: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
) {
    val session = store.session
    try {
        // The queue label falls back from name to code to "#" plus the id, so id 42 with no
        // checkpoint gives "#42".
        val checkpoint = dto.checkpoint?.name ?: dto.checkpoint?.code ?: "#${dto.id}"
        val updated = if (session != null) {
            // The result's version goes into the queued request together with the PATCH path and
            // body.
            OfflineOutbox.sendOrQueue(session, "inspection_result", "Point de contrôle : $checkpoint", "PATCH", repository.resultPath(dto.id),
                body, dto.version) { repository.updateResult(dto.id, body) }
        } else {
            repository.updateResult(dto.id, body)
        }
        if (updated != null) {
            results.value = results.value.map { if (it.id == dto.id) mergeInspectionResult(it, updated) else it }
        } else {
            results.value = results.value.map {
                // Only the fields set in the body overwrite the row. numericValue is stored as
                // text, so a body value of 3.5 becomes "3.5".
                if (it.id == dto.id) it.copy(status = body.status ?: it.status, numericValue = body.numericValue?.toString() ?: it.numericValue,
                    textValue = body.textValue ?: it.textValue, yesNoValue = body.yesNoValue ?: it.yesNoValue,
                    ratingValue = body.ratingValue ?: it.ratingValue, observations = body.observations ?: it.observations,
                    correctiveActions = body.correctiveActions ?: it.correctiveActions)
                else it
            }
            // The snackbar runs in its own coroutine because showSnackbar suspends until it is
            // dismissed, and waiting here would hold back done().
            scope.launch { snackbar.showSnackbar("Pas de réseau : enregistré sur l'appareil. L'envoi partira tout seul au retour du réseau.") }
        }
    } catch (e: Exception) {
        // Any exception from sending or from updating the list goes to handleInspectionWriteError,
        // along with the write-disabled and error-message states.
        handleInspectionWriteError(store, writeDisabled, errorMessage, e)
    }
    // done runs after a save, after the offline fallback, and after a caught error.
    done()
}
