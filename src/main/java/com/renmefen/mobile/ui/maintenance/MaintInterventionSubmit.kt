package com.renmefen.mobile.ui.maintenance

import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.SessionStore
import com.renmefen.mobile.ui.forms.ServerFormSchema

// Submit side of the intervention create form. The form's state holders are passed in as
// parameters.

/** POST a new intervention, then notify the created [dto] and close the sheet. On failure
 *  surfaces the readable server error on [errorState]. */
internal suspend fun submitMaintIntervention(
    onCreated: (MaintInterventionCreatedDto) -> Unit,
    repository: MaintenanceRepository,
    session: SessionStore.Session,
    contractUuid: String,
    onDismiss: () -> Unit,
    store: AuthStore,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    dateState: MutableState<String>,
    statusState: MutableState<String>,
    descriptionState: MutableState<String>,
    locationState: MutableState<String>,
    selectedState: MutableState<Set<String>>,
    schema: ServerFormSchema,
) {
    busyState.value = true
    // Drop the previous attempt's message so only this attempt's failure is shown.
    errorState.value = null
    // Field values are read once here, so edits made while the request runs are not sent; the set
    // of selections becomes a list.
    val body = maintInterventionCreateBody(
        dateState.value, statusState.value,
        descriptionState.value, locationState.value,
        selectedState.value.toList(),
    ) { isEditable(schema, it) }
    try {
        val dto = repository.createIntervention(session, contractUuid, body)
        onCreated(dto)
        onDismiss()
    } catch (e: CancellationException) {
        busyState.value = false
        throw e
    } catch (e: Exception) {
        errorState.value = store.errorText(e)
    }
    // Reached after success and after a caught failure, so the busy flag is cleared in both cases.
    busyState.value = false
}
