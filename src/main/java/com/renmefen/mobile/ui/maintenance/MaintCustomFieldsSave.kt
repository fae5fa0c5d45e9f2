/*
 * Sends the changed custom-field values through the repository and hands the refreshed contract
 * and server message to onSaved. On failure, it turns the exception into per-field errors and a
 * banner text. The busy, error and fieldErrs states are reset before the call.
 */
package com.renmefen.mobile.ui.maintenance

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.ApiException
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.forms.FormFieldErrors

/** Enregistre les valeurs modifiées ; en cas d'échec, renseigne les erreurs de champ et le bandeau. */
internal suspend fun saveCustomFields(
    repository: MaintenanceRepository,
    contractUuid: String,
    changed: Map<String, String>,
    onSaved: (MaintContractDetailDto, String) -> Unit,
    sent: Map<String, Any?>,
    shown: List<String>,
    store: AuthStore,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    fieldErrs: MutableState<FormFieldErrors>,
) {
    busy.value = true; error.value = null; fieldErrs.value = FormFieldErrors()
    try {
        val (fresh, msg) = repository.updateCustomFields(contractUuid, changed)
        onSaved(fresh, msg.orEmpty())
    } catch (e: Exception) {
        // Field errors are matched against sent, not changed.
        fieldErrs.value = FormFieldErrors.of(e, sent)
        val message = when {
            // Route-missing is tested before the status, so it wins over the 403 text.
            e is ApiException && e.isRouteMissing -> "Cette action n'est pas encore disponible sur votre serveur KRM."
            e is ApiException -> if (e.status == 403) "Votre compte ne permet pas cette action." else store.errorText(e)
            else -> store.errorText(e)
        }
        error.value = fieldErrs.value.banner(shown, message)
    }
    // Runs after both success and a caught failure.
    busy.value = false
}
