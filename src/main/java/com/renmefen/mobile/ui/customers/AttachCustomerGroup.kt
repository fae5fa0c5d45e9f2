/*
 * Asks the repository to attach a group to a customer and publishes the result into Compose state.
 */
package com.renmefen.mobile.ui.customers

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore

internal suspend fun attachCustomerGroup(
    repository: CustomerReadRepository,
    uuid: String,
    id: Long,
    store: AuthStore,
    groups: MutableState<List<CustomerGroup>>,
    error: MutableState<String?>,
) {
    try {
        // The returned list replaces the whole state. If the call throws, the old list stays.
        groups.value = repository.attachGroup(uuid, id)
    } catch (e: Exception) {
        error.value = customerWriteError(store, e)
    }
}
