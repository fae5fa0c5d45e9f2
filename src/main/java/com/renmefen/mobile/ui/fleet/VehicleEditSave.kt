/*
 * Saves a vehicle form by updating the existing vehicle when it has a uuid or creating one
 * otherwise, passing the resulting uuid to onSaved and turning failures into field errors and a
 * banner.
 */
package com.renmefen.mobile.ui.fleet

import androidx.compose.runtime.MutableState

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.forms.FormFieldErrors
import com.renmefen.mobile.ui.forms.FormFieldKeys

internal suspend fun saveVehicle(
    existing: VehicleDetail?,
    repository: FleetRepository,
    fields: Map<String, Any?>,
    onSaved: (String) -> Unit,
    sent: Map<String, Any?>,
    store: AuthStore,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    fieldErrs: MutableState<FormFieldErrors>,
) {
    // Clears the errors from any previous attempt before the repository call.
    busy.value = true
    error.value = null
    fieldErrs.value = FormFieldErrors()
    try {
        // Update an existing vehicle, otherwise create a new one.
        val uuid = existing?.uuid
        if (uuid != null) {
            repository.update(uuid, fields)
            onSaved(uuid)
        } else {
            val created = repository.create(fields)
            onSaved(created)
        }
    } catch (e: Exception) {
        // Field errors come from the exception matched against the sent values, and the banner is
        // built from them with fleetWriteError's message.
        fieldErrs.value = FormFieldErrors.of(e, sent)
        error.value = fieldErrs.value.banner(
            FormFieldKeys.VEHICLE,
            fleetWriteError(store, e),
        )
    }
    // Runs after success or any caught Exception.
    busy.value = false
}
