/*
 * Saves one customer note, keeps busy set for the call, and turns any caught exception into a
 * message through customerWriteError.
 */
package com.renmefen.mobile.ui.customers

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore

internal suspend fun saveCustomerNote(
    repository: CustomerManageRepository,
    customerUuid: String,
    existing: CustomerNote?,
    fields: LinkedHashMap<String, Any?>,
    onSaved: () -> Unit,
    store: AuthStore,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    busy.value = true; error.value = null
    try {
        repository.saveNote(customerUuid, existing?.id, fields)
        // This is skipped when saveNote throws, so the caller hears only of successful saves.
        onSaved()
    } catch (e: Exception) { error.value = customerWriteError(store, e) }
    busy.value = false
}
