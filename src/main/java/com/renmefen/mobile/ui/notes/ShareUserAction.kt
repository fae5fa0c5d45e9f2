/*
 * Click handler that shares a note with one user: it marks that user as in progress, then asks the
 * repository in a coroutine to add a share at the current permission.
 */
package com.renmefen.mobile.ui.notes

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ShareUserAction(
    private val user: NoteUserDto,
    private val scope: CoroutineScope,
    private val sharingUserId: MutableState<Long?>,
    private val repo: NotesRepository?,
    private val noteId: Long,
    private val store: AuthStore,
    private val permission: MutableState<String>,
    private val onShared: (NoteShareDto) -> Unit,
    private val error: MutableState<String?>
) : () -> Unit {

    override fun invoke() {
        // Set before launching, so this user shows as in progress right away.
        sharingUserId.value = user.id
        scope.launch {
            try {
                val s = repo?.addShare(noteId, user.id, permission.value)
                // A null repo or null result skips the callback and leaves sharingUserId set.
                if (s != null) onShared(s)
            } catch (e: Exception) {
                error.value = store.errorText(e)
                // Cleared only on failure.
                sharingUserId.value = null
            }
        }
    }
}
