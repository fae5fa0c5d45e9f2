/*
 * Builds a click handler that reloads a note through the repository and puts the result into the
 * editing state; any failure becomes error text instead.
 */
package com.renmefen.mobile.ui.notes

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore
import kotlinx.coroutines.launch

/**
 * Only returns the lambda; each later invocation starts its own coroutine in the given scope.
 */
internal fun showNoteEditAction(
    scope: kotlinx.coroutines.CoroutineScope,
    repo: NotesRepository?,
    note: NoteDto,
    store: AuthStore,
    editing: MutableState<NoteDto?>,
    error: MutableState<String>,
): () -> Unit = {
    scope.launch {
        // A missing repository or note is reported like any other failure
        try {
            editing.value = repo?.show(note.id) ?: throw IllegalStateException("Note introuvable.")
        } catch (e: Exception) {
            error.value = store.errorText(e)
        }
    }
}
