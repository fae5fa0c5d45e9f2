/*
 * Deletes one event through the repository, setting the shared busy flag and sending any exception
 * to eventSheetFail.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.runtime.MutableState

import com.renmefen.mobile.data.AuthStore

internal suspend fun deleteEventSheetEvent(
  repository: AffaireFieldRepository,
  uuid: String,
  id: Long,
  onDeleted: () -> Unit,
  busy: MutableState<Boolean>,
  error: MutableState<String?>,
  store: AuthStore,
) {
  busy.value = true
  error.value = null
  try {
    repository.deleteEvent(uuid, id)
    // Runs only when deleteEvent returns without throwing.
    onDeleted()
  } catch (exception: Exception) {
    exception.eventSheetFail(store, error)
  }
  // Reached after both success and a caught exception, so the busy flag is cleared either way.
  busy.value = false
}
