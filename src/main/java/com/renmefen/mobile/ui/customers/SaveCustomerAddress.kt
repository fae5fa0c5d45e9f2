/*
 * Saves one customer address through the repository and keeps the busy and error states a form
 * shows in step with the call.
 */
package com.renmefen.mobile.ui.customers

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore

internal suspend fun saveCustomerAddress(
    repository: CustomerManageRepository,
    customerUuid: String,
    existing: CustomerAddress?,
    fields: LinkedHashMap<String, Any?>,
    onSaved: () -> Unit,
    store: AuthStore,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    // Clearing the old error first means a retry does not keep showing the previous failure while
    // it runs.
    busy.value = true; error.value = null
    try {
        // The id is null when no existing address is given.
        repository.saveAddress(customerUuid, existing?.id, fields)
        onSaved()
    } catch (e: Exception) { error.value = customerWriteError(store, e) }
    busy.value = false
}
