/*
 * Rejects the draft by id with the note's current text.
 */
package com.renmefen.mobile.ui.communication

import androidx.compose.runtime.MutableState

private suspend fun CommunicationRepository.rejectDraft(id: Long, note: MutableState<String>) {
    reject(id, note.value)
}
