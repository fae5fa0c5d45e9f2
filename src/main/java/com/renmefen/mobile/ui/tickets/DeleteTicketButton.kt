/*
 * Confirm button of a ticket deletion prompt: it closes the prompt, then passes the repository,
 * navigation and all shared state to deleteTicket.
 */
package com.renmefen.mobile.ui.tickets

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.renmefen.mobile.data.AuthStore
import kotlinx.coroutines.CoroutineScope

internal class DeleteTicketButton(
    private val repo: TicketRepository,
    private val scope: CoroutineScope,
    private val id: String,
    private val nav: NavController,
    private val store: AuthStore,
    private val confirmDelete: MutableState<Boolean>,
    private val actionBusy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val canReply: MutableState<Boolean>,
    private val canDelete: MutableState<Boolean>,
    private val canUpdate: MutableState<Boolean>,
) {
    @Composable fun Content() {
        // confirmDelete is cleared before the call, so the prompt is already closed even if
        // deleteTicket throws; the busy, error and permission flags are passed as MutableState, so
        // deleteTicket is able to change them.
        TextButton(onClick = {
            confirmDelete.value = false
            deleteTicket(repo, scope, id, nav, actionBusy, error, store, canReply, canDelete, canUpdate)
        }) { Text("Supprimer") }
    }
}
