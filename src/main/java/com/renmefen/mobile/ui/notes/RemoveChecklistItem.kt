package com.renmefen.mobile.ui.notes

/** Supprime la ligne côté serveur ; un échec est ignoré. */
internal suspend fun removeChecklistItem(
    repo: NotesRepository?,
    noteId: Long,
    item: NoteChecklistDto,
) {
    // Failures are swallowed: no error shown, nothing else changed here.
    runCatching { repo?.removeChecklistItem(noteId, item.id) }
}
