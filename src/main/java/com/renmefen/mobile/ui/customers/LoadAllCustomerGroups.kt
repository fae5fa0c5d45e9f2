/*
 * Loads every customer group into state, reporting failures through the error holder.
 */
package com.renmefen.mobile.ui.customers

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore

internal suspend fun loadAllCustomerGroups(
    repo: CustomerReadRepository?,
    store: AuthStore,
    error: MutableState<String?>,
    all: MutableState<List<CustomerGroup>>,
) {
    all.value = try {
        // With a null repository, no call is made and the list becomes empty.
        repo?.allGroups().orEmpty()
    } catch (e: Exception) {
        error.value = customerWriteError(store, e)
        // On failure, the list is emptied rather than left unchanged.
        emptyList()
    }
}
