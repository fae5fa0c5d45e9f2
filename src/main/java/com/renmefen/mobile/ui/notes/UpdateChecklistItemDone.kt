package com.renmefen.mobile.ui.notes

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore

/** Enregistre l'état coché d'une ligne ; en cas d'échec, affiche l'erreur et rétablit l'état précédent. */
internal suspend fun updateChecklistItemDone(
    repo: NotesRepository?,
    noteId: Long,
    item: NoteChecklistDto,
    newDone: Boolean,
    store: AuthStore,
    error: MutableState<String?>,
    items: MutableState<List<NoteChecklistDto>>,
) {
    try {
        // With a null repo nothing is saved, yet the error still clears and the local toggle
        // stays.
        repo?.updateChecklistItem(noteId, item.id, isCompleted = newDone)
        // Removes the message left by an earlier failed save.
        error.value = null
    } catch (e: Exception) {
        error.value = store.errorText(e)
        // Annule le basculement optimiste après échec de l'enregistrement.
        items.value = items.value.map { if (it.id == item.id) it.copy(isCompleted = !newDone) else it }
    }
}
