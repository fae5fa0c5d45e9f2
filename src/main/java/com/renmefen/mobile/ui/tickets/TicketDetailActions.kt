/*
 * Loads a ticket and the rights it grants into Compose state owned by the caller, and runs the
 * screen's write operations against TicketRepository. Writes such as status, priority, assignment
 * and replies are launched on the supplied scope. Each raises a busy flag, calls the repository
 * and then rereads the whole ticket through loadTicketDetail, so detail and the five rights are
 * taken from the server's latest answer. Failures are turned into text by store.errorText and
 * stored in the shared error state. Each busy flag is lowered whether the call succeeded or not.
 */
package com.renmefen.mobile.ui.tickets

import com.renmefen.mobile.ui.shell.popBack
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.navigation.NavController
import com.renmefen.mobile.data.AdaptiveCadence
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.CanRule
import com.renmefen.mobile.ui.components.KrmSecondaryButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Charge le ticket et les droits qu'il porte (repli sur les droits du compte). */
internal suspend fun loadTicketDetail(
    repo: TicketRepository, id: String, store: AuthStore, detail: MutableState<TicketDetail?>,
    loading: MutableState<Boolean>, error: MutableState<String?>, canReply: MutableState<Boolean>,
    canUpdate: MutableState<Boolean>, canStatus: MutableState<Boolean>, canAssign: MutableState<Boolean>,
    canDelete: MutableState<Boolean>,
) {
    // On any exception, the previous detail and rights stay unchanged, so a failed poll keeps the
    // last good view and only sets error.
    try {
        val t = repo.detail(id)
        detail.value = t
        error.value = null
        // Each right goes through CanRule.resolve with two inputs: the ticket's own flag, which is
        // null when the ticket has no can block, and the matching account permission.
        canReply.value = CanRule.resolve(t.can?.reply, store.can("ticketing.reply"))
        canUpdate.value = CanRule.resolve(t.can?.update, store.can("ticketing.update"))
        // The status right has no account permission of its own; it reuses "ticketing.update" as
        // its account-level input.
        canStatus.value = CanRule.resolve(t.can?.status, store.can("ticketing.update"))
        canAssign.value = CanRule.resolve(t.can?.assign, store.can("ticketing.assign"))
        canDelete.value = CanRule.resolve(t.can?.delete, store.can("ticketing.delete"))
    } catch (e: Exception) {
        error.value = store.errorText(e)
    }
    // loading is lowered on both paths, so the first-load spinner stops even when the fetch
    // failed.
    loading.value = false
}

/** Pull-to-refresh du ticket : l'indicateur reste levé pendant toute la relecture. */
internal suspend fun refreshTicketDetail(
    refreshing: MutableState<Boolean>, repo: TicketRepository, id: String, store: AuthStore,
    detail: MutableState<TicketDetail?>, loading: MutableState<Boolean>, error: MutableState<String?>,
    canReply: MutableState<Boolean>, canUpdate: MutableState<Boolean>, canStatus: MutableState<Boolean>,
    canAssign: MutableState<Boolean>, canDelete: MutableState<Boolean>, scope: CoroutineScope, listState: LazyListState,
) {
    // loadTicketDetail catches its own exceptions, so the indicator is lowered after it returns on
    // success and on failure.
    refreshing.value = true
    loadTicketDetail(repo, id, store, detail, loading, error, canReply, canUpdate, canStatus, canAssign, canDelete)
    refreshing.value = false
}

/** Bouton d'action de la barre du ticket (statut, priorité, assignation). */
@Composable
internal fun ActionButton(icon: ImageVector, label: String, enabled: Boolean, onClick: () -> Unit) =
    KrmSecondaryButton(label, Modifier.fillMaxWidth(), icon = icon, enabled = enabled, compact = true, onClick = onClick)

/** Icône du bouton de pièce jointe de la zone de réponse. */
@Composable
internal fun AttachButtonIcon(primary: Color) = Icon(Icons.Filled.AttachFile, "Joindre", tint = primary)

/** Lance une action sur le ticket (statut, priorité, assignation) puis relit le ticket. */
internal fun runTicketAction(
    scope: CoroutineScope, repo: TicketRepository, id: String, store: AuthStore, actionBusy: MutableState<Boolean>,
    error: MutableState<String?>, detail: MutableState<TicketDetail?>, loading: MutableState<Boolean>,
    canReply: MutableState<Boolean>, canUpdate: MutableState<Boolean>, canStatus: MutableState<Boolean>,
    canAssign: MutableState<Boolean>, canDelete: MutableState<Boolean>, action: suspend () -> Unit,
) {
    scope.launch {
        actionBusy.value = true
        try {
            // If action throws, the reread is skipped and only error is set; a failure during the
            // reread is reported by loadTicketDetail itself.
            action()
            loadTicketDetail(repo, id, store, detail, loading, error, canReply, canUpdate, canStatus, canAssign, canDelete)
        } catch (e: Exception) {
            error.value = store.errorText(e)
        }
        // actionBusy drops after the catch, so controls disabled on it come back even after an
        // error.
        actionBusy.value = false
    }
}

/** Entrées du menu de statut ; le statut courant est exclu. */
@Composable
internal fun StatusMenuItems(
    detail: TicketDetail, repository: TicketRepository, scope: CoroutineScope, id: String, listState: LazyListState,
    store: AuthStore, primary: Color, statusMenu: MutableState<Boolean>, actionBusy: MutableState<Boolean>,
    error: MutableState<String?>, detailState: MutableState<TicketDetail?>, loading: MutableState<Boolean>,
    canReply: MutableState<Boolean>, canUpdate: MutableState<Boolean>, canStatus: MutableState<Boolean>,
    canAssign: MutableState<Boolean>, canDelete: MutableState<Boolean>,
) {
    // TICKET_STATUSES holds (value, label) pairs; the pair equal to detail.status is dropped, so
    // the menu offers no no-op change. The chosen value is what setStatus receives, and the menu
    // closes before the request starts.
    TICKET_STATUSES.filter { it.first != detail.status }.forEach { (value, label) ->
        DropdownMenuItem(text = { Text(label) }, onClick = {
            statusMenu.value = false
            runTicketAction(scope, repository, id, store, actionBusy, error, detailState, loading, canReply, canUpdate,
                canStatus, canAssign, canDelete) { repository.setStatus(id, value) }
        })
    }
}

/** Entrées du menu de priorité ; la priorité courante est exclue. */
@Composable
internal fun PriorityMenuItems(
    detail: TicketDetail, repository: TicketRepository, scope: CoroutineScope, id: String, listState: LazyListState,
    store: AuthStore, primary: Color, priorityMenu: MutableState<Boolean>, actionBusy: MutableState<Boolean>,
    error: MutableState<String?>, detailState: MutableState<TicketDetail?>, loading: MutableState<Boolean>,
    canReply: MutableState<Boolean>, canUpdate: MutableState<Boolean>, canStatus: MutableState<Boolean>,
    canAssign: MutableState<Boolean>, canDelete: MutableState<Boolean>,
) {
    // Works like the status menu, but compares against detail.priority and sends the value to
    // setPriority.
    TICKET_PRIORITIES.filter { it.first != detail.priority }.forEach { (value, label) ->
        DropdownMenuItem(text = { Text(label) }, onClick = {
            priorityMenu.value = false
            runTicketAction(scope, repository, id, store, actionBusy, error, detailState, loading, canReply, canUpdate,
                canStatus, canAssign, canDelete) { repository.setPriority(id, value) }
        })
    }
}

/** Ouvre le choix de l'agent ; la liste des agents n'est chargée qu'une fois. */
internal fun openAssign(
    repository: TicketRepository, scope: CoroutineScope, showAssign: MutableState<Boolean>,
    agents: MutableState<List<TicketAgent>>, agentsLoading: MutableState<Boolean>, store: AuthStore,
    error: MutableState<String?>,
) {
    // The dialog opens at once, even while agents are loading, and shows whatever list is present.
    showAssign.value = true
    // Agents are fetched only when the list is empty and no fetch is running. A failed fetch
    // leaves the list empty, so the next open retries; an empty answer from the server is also
    // fetched again on each open.
    if (agents.value.isNotEmpty() || agentsLoading.value) return
    scope.launch {
        agentsLoading.value = true
        try {
            agents.value = repository.agents()
        } catch (e: Exception) {
            error.value = store.errorText(e)
        }
        agentsLoading.value = false
    }
}

/** Envoie la réponse (ou la note interne) avec ses pièces jointes, puis relit le fil. */
internal fun sendTicketReply(
    repo: TicketRepository, canSend: Boolean, scope: CoroutineScope, id: String,
    pending: SnapshotStateList<TicketPendingFile>, cadence: AdaptiveCadence, sending: MutableState<Boolean>,
    error: MutableState<String?>, detail: MutableState<TicketDetail?>, text: MutableState<String>,
    isPrivate: MutableState<Boolean>, sendEmail: MutableState<Boolean>, julesReplyBanner: MutableState<String?>,
    store: AuthStore, loading: MutableState<Boolean>, canReply: MutableState<Boolean>,
    canUpdate: MutableState<Boolean>, canStatus: MutableState<Boolean>, canAssign: MutableState<Boolean>,
    canDelete: MutableState<Boolean>, listState: LazyListState,
) {
    // canSend is computed by the caller; when it is false, nothing is launched.
    if (!canSend) return
    scope.launch {
        sending.value = true
        error.value = null
        try {
            // The text is trimmed and the attachment list is copied with toList before the call,
            // so clearing pending afterwards does not affect what was sent.
            repo.reply(id, text.value.trim(), isPrivate.value, pending.toList(), sendEmail.value)
            // The input, attachments and banner are cleared only after reply returns; if reply
            // throws, the user keeps the text and files for another try.
            text.value = ""
            pending.clear()
            julesReplyBanner.value = null
            // cadence.activity() is reported to the same AdaptiveCadence that drives the screen's
            // polling loop.
            cadence.activity()
            // After the reread, the scroll target is the last index in the list's current layout,
            // for example index 11 for 12 items; an empty list skips the scroll.
            loadTicketDetail(repo, id, store, detail, loading, error, canReply, canUpdate, canStatus, canAssign, canDelete)
            // Le nouveau message est le dernier élément du fil.
            if (listState.layoutInfo.totalItemsCount > 0) listState.animateScrollToItem(listState.layoutInfo.totalItemsCount - 1)
        } catch (e: Exception) {
            error.value = store.errorText(e)
        }
        sending.value = false
    }
}

/** Supprime le ticket puis revient à la liste, qui se recharge. */
internal fun deleteTicket(
    repo: TicketRepository, scope: CoroutineScope, id: String, nav: NavController, actionBusy: MutableState<Boolean>,
    error: MutableState<String?>, store: AuthStore, canReply: MutableState<Boolean>, canDelete: MutableState<Boolean>,
    canUpdate: MutableState<Boolean>,
) {
    scope.launch {
        actionBusy.value = true
        try {
            repo.delete(id)
            // The rights are switched off right after deletion, so the reply, edit and delete
            // controls stop being offered while the screen closes.
            canReply.value = false; canDelete.value = false; canUpdate.value = false
            // The flag is written into the previous back-stack entry's saved state before popping,
            // so the list screen can see that tickets changed. When there is no previous entry,
            // the ?. chain skips the write.
            nav.previousBackStackEntry?.savedStateHandle?.set("tickets_changed", true)
            nav.popBack()
        } catch (e: Exception) {
            // A failed delete leaves the screen open, shows the error and keeps the rights
            // unchanged.
            error.value = store.errorText(e)
        }
        actionBusy.value = false
    }
}

