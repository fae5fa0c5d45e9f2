/*
 * Creates a customer when no existing detail is given and otherwise updates that customer. On
 * success it marks the edit lock saved and passes the returned detail to the caller. On failure it
 * turns the exception into field errors keyed against the form values, plus a banner message.
 */
package com.renmefen.mobile.ui.customers

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.EditLockController
import com.renmefen.mobile.ui.forms.FormFieldErrors
import com.renmefen.mobile.ui.forms.FormFieldKeys

internal suspend fun saveCustomerEdit(
    existing: CustomerDetail?,
    repository: CustomerManageRepository,
    fields: LinkedHashMap<String, Any?>,
    editLock: EditLockController,
    onSaved: (CustomerDetail) -> Unit,
    values: Map<String, String>,
    store: AuthStore,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    serverErrors: MutableState<FormFieldErrors>,
) {
    busy.value = true; error.value = null; serverErrors.value = FormFieldErrors()
    try {
        // An existing customer with a null uuid is sent as an update with an empty string, not
        // turned into a create.
        val saved = if (existing == null) repository.create(fields) else repository.update(existing.uuid ?: "", fields)
        // This runs only after the repository call returns, so a failed save never marks the lock
        // saved.
        editLock.markSaved()
        onSaved(saved)
    } catch (e: Exception) {
        serverErrors.value = FormFieldErrors.of(e, values)
        error.value = serverErrors.value.banner(FormFieldKeys.CUSTOMER, customerWriteError(store, e))
    }
    busy.value = false
}
