/*
 * Adds one new material entry to a project through the repository, reading the form fields from
 * shared state. While the call runs, busy is true and error is cleared. On success it calls
 * onSaved; on failure it turns the exception into a message in error. run must be called from a
 * coroutine.
 */
package com.renmefen.mobile.ui.projects

import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException
import com.renmefen.mobile.data.AuthStore

/** Enregistre une nouvelle imputation matière. */
private class ProjectMaterialSaveAction(
    private val repository: ProjectRepository,
    private val project: ProjectDetail,
    private val quantity: Double,
    private val onSaved: () -> Unit,
    private val store: AuthStore,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val label: MutableState<String>,
    private val unit: MutableState<String>,
    private val lotId: MutableState<Long?>,
    private val reference: MutableState<String>,
) {
    suspend fun run() {
        busy.value = true
        error.value = null
        try {
            // Text fields are trimmed, and a blank unit or reference is sent as null; for example,
            // "  " becomes null.
            repository.addMaterial(
                uuid = project.uuid,
                label = label.value.trim(),
                quantity = quantity,
                unit = unit.value.trim().ifBlank { null },
                lotId = lotId.value,
                reference = reference.value.trim().ifBlank { null },
            )
            onSaved()
        } catch (e: CancellationException) {
            // Rethrowing skips the reset below, so busy is cleared here first.
            busy.value = false
            throw e
        } catch (e: Exception) {
            error.value = if (e.isProjRouteMissing()) {
                "Cette fonction n'est pas encore disponible sur votre serveur KRM."
            } else {
                store.errorText(e)
            }
        }
        // This line runs after a success or after a handled error. Cancellation has already reset
        // busy before rethrowing.
        busy.value = false
    }
}
