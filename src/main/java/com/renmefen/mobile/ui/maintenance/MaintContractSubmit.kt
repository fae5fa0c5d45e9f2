package com.renmefen.mobile.ui.maintenance

import androidx.compose.runtime.MutableState

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.SessionStore
import com.renmefen.mobile.ui.forms.FormFieldErrors

// Submit side of the maintenance contract create form. The form's state holders are passed in
// as parameters.

/** POST a new maintenance contract, then notify the created [dto] and close the sheet. On failure
 *  surfaces the parsed per-field error map plus a banner message. */
internal suspend fun submitMaintContract(
    onCreated: (MaintContractDto) -> Unit,
    repository: MaintenanceRepository,
    session: SessionStore.Session,
    body: Map<String, Any?>,
    onDismiss: () -> Unit,
    sent: Map<String, Any?>,
    store: AuthStore,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    fieldErrsState: MutableState<FormFieldErrors>,
) {
    busyState.value = true
    errorState.value = null
    // Clear the field markers from the previous attempt so a retry doesn't show stale errors.
    fieldErrsState.value = FormFieldErrors()
    try {
        val dto = repository.createContract(session, body)
        onCreated(dto)
        onDismiss()
    } catch (e: Exception) {
        // Map the failure onto the keys that were sent, then build the banner from what remains.
        fieldErrsState.value = FormFieldErrors.of(e, sent)
        // Read back the map just stored so the banner and the field markers come from the same
        // parse.
        val form = fieldErrsState.value
        errorState.value = form.banner(MaintContractServedForm.KEYS, store.errorText(e))
    }
    // Runs after success and after a caught failure alike, so the form leaves the busy state
    // either way.
    busyState.value = false
}
