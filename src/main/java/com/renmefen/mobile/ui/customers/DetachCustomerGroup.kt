/*
 * Asks the repository to detach a group from a customer and publishes the resulting group list.
 */
package com.renmefen.mobile.ui.customers

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore

internal suspend fun detachCustomerGroup(
    repository: CustomerReadRepository,
    uuid: String,
    group: CustomerGroup,
    store: AuthStore,
    groups: MutableState<List<CustomerGroup>>,
    error: MutableState<String?>,
) {
    try {
        // Uses the group's id as the key, and the returned list replaces the state. If the call
        // throws, the list is unchanged.
        groups.value = repository.detachGroup(uuid, group.id)
    } catch (e: Exception) {
        error.value = customerWriteError(store, e)
    }
}
