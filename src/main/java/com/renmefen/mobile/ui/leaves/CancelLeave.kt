/*
 * Cancels a leave request and swaps the returned item into the list state; failures go to the
 * error state.
 */
package com.renmefen.mobile.ui.leaves

import androidx.compose.runtime.MutableState

import com.renmefen.mobile.data.AuthStore

/** Annule une demande et met la liste à jour. */
internal suspend fun cancelLeave(
    repository: LeaveRepository?,
    item: LeaveItem,
    store: AuthStore,
    items: MutableState<List<LeaveItem>>,
    error: MutableState<String?>,
) {
    try {
        val updated = repository?.cancel(item.id)
        // A missing repository or a null result leaves the list as it is.
        if (updated != null) {
            items.value = items.value.map { if (it.id == updated.id) updated else it }
        }
    } catch (e: Exception) {
        error.value = store.errorText(e)
    }
}
