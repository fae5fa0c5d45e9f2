/*
 * Builds a handler that removes an attachment through the repository and swaps the leave it
 * returns into the shown list.
 */
package com.renmefen.mobile.ui.leaves

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Remove a leave attachment via the repository, replacing the list entry. */
internal class RemoveLeaveAttachment(
    private val repo: LeaveRepository?,
    private val scope: CoroutineScope,
    private val l: LeaveItem,
    private val store: AuthStore,
    private val items: MutableState<List<LeaveItem>>,
    private val error: MutableState<String?>,
) : (LeaveAttachment) -> Unit {
    override fun invoke(a: LeaveAttachment) {
        // Without a repository or an attachment id there is nothing to remove, so the click is
        // ignored.
        val r = repo ?: return
        val attId = a.id ?: return
        scope.launch {
            try {
                val updated = r.removeAttachment(l.id, attId)
                // Entries are matched by id, so only the returned leave is replaced, and the list
                // stays the same if no entry has that id.
                items.value = items.value.map { if (it.id == updated.id) updated else it }
            } catch (e: Exception) {
                // On failure the error text is set and the list keeps its old entries.
                error.value = store.errorText(e)
            }
        }
    }
}
