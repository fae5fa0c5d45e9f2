/*
 * Saves one customer contact. On failure, it maps the exception onto per-field errors using the
 * watched values, then builds the banner text from those errors.
 */
package com.renmefen.mobile.ui.customers

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.forms.FormFieldErrors
import com.renmefen.mobile.ui.forms.FormFieldKeys

internal suspend fun saveCustomerContact(
    repository: CustomerManageRepository,
    customerUuid: String,
    existing: CustomerContact?,
    fields: LinkedHashMap<String, Any?>,
    onSaved: () -> Unit,
    watched: Map<String, Any?>,
    store: AuthStore,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    fieldErrs: MutableState<FormFieldErrors>,
) {
    // All three states are reset before the call, so field errors from an earlier attempt do not
    // linger.
    busy.value = true; error.value = null; fieldErrs.value = FormFieldErrors()
    try {
        repository.saveContact(customerUuid, existing?.id, fields)
        onSaved()
    } catch (e: Exception) {
        // This must be stored before the next line, because the banner is read from
        // fieldErrs.value.
        fieldErrs.value = FormFieldErrors.of(e, watched)
        error.value = fieldErrs.value.banner(FormFieldKeys.CUSTOMER_CONTACT, customerWriteError(store, e))
    }
    busy.value = false
}
