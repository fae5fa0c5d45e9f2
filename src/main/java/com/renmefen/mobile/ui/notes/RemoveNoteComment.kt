/*
 * Suspending helpers that pass note actions to an optional repository and differ in how failures
 * reach the caller.
 */
package com.renmefen.mobile.ui.notes

internal suspend fun removeNoteComment(repo: NotesRepository?, noteId: Long, dto: NoteCommentDto) {
    runCatching { repo?.removeComment(noteId, dto.id) }
}

internal suspend fun pinNoteAndSave(repo: NotesRepository?, note: NoteDto, onSaved: () -> Unit) {
    runCatching { repo?.pin(note.id) }
    // Runs even when pin throws or the repository is null.
    onSaved()
}

internal suspend fun archiveNoteAndSave(repo: NotesRepository?, note: NoteDto, onSaved: () -> Unit) {
    // A null repository gives a successful null result, so onSaved still runs.
    if (runCatching { repo?.archive(note.id) }.isSuccess) onSaved()
}

internal suspend fun removeNoteShare(repo: NotesRepository?, noteId: Long, share: NoteShareDto) {
    // Exceptions here propagate to the caller.
    repo?.removeShare(noteId, share.id)
}
