/*
 * Deletes one agenda event through the repository, then either leaves the screen on success or
 * turns the caught exception into a message in error.
 */
package com.renmefen.mobile.ui.agenda

import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.projects.projWriteError

internal suspend fun deleteAgendaEvent(
    repository: AgendaRepository,
    detail: AgendaEventDetail,
    nav: NavController,
    store: AuthStore,
    deleting: MutableState<Boolean>,
    error: MutableState<String?>,
    confirmDelete: MutableState<Boolean>,
) {
    deleting.value = true
    // Clears the last failure so an old message doesn't stay up during a new attempt.
    error.value = null
    try {
        repository.delete(detail.uuid)
        confirmDelete.value = false
        nav.popBackStack()
    } catch (e: Exception) {
        confirmDelete.value = false
        error.value = projWriteError(store, e)
    }
    // Cleared after both outcomes, so the delete button turns back on if the screen stays.
    deleting.value = false
}
