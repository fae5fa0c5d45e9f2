/*
 * Builds a click handler that, when a session exists, opens a leave attachment in the background
 * and writes the opener's result into the screen's error state.
 */
package com.renmefen.mobile.ui.leaves

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.SensitiveFileOpener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Open a leave attachment via the sensitive-file opener. */
internal class OpenLeaveAttachment(
    private val store: AuthStore,
    private val l: LeaveItem,
    private val scope: CoroutineScope,
    private val files: SensitiveFileOpener,
    private val error: MutableState<String?>,
) : (LeaveAttachment) -> Unit {
    override fun invoke(a: LeaveAttachment) {
        val s = store.session
        val path = LeaveJustification.downloadPath(l.id, a.id)
        // With no session the click does nothing, and the error state keeps its current value.
        if (s != null) {
            // The key passed to the opener combines the leave id and the attachment id, so each
            // attachment of each leave gets its own key.
            scope.launch {
                // The opener's result (null on success) becomes the error text.
                error.value = files.open(
                    s,
                    "leave-${l.id}-${a.id}",
                    path,
                    a.name,
                    a.mime,
                )
            }
        }
    }
}
