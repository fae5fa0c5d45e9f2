/*
 * Renders the ticket detail as one scrolling column and hosts the dialogs attached to it. While d
 * is null, the list shows a loading or "not found" item. Otherwise it shows a header card,
 * maintenance chips, the action bar, an edit/delete row, the description, one bubble per message
 * and a collapsible history. The dialogs are driven by state shared with the screen: bubbles set
 * deletingMsg and viewing, and the action bar sets showAssign. Every confirmed write goes through
 * runTicketAction, which rereads the ticket into detail.
 */
package com.renmefen.mobile.ui.tickets

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmEmptyState
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.components.KrmSecondaryButton
import com.renmefen.mobile.ui.ged.GedFile
import com.renmefen.mobile.ui.ged.GedRepository
import com.renmefen.mobile.ui.ged.GedThumb
import com.renmefen.mobile.ui.ged.GedViewerDialog
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.CoroutineScope

/** Un message du fil : auteur, date, contenu, pièces jointes ; les notes internes sont teintées. */
@Composable
private fun TicketMessageBubble(
    m: TicketMessage, primary: Color, gedRepo: GedRepository,
    deletingMsg: MutableState<TicketMessage?>, viewing: MutableState<GedFile?>,
) {
    // Only an explicit true marks an internal note; a null isPrivate is shown as a public message.
    val private = m.isPrivate == true
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
            .background(if (private) KrmTheme.soft(KrmTheme.warning) else KrmTheme.cardBackground).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            if (private) Icon(Icons.Filled.Lock, "Note interne", Modifier.size(14.dp), tint = KrmTheme.warning)
            // The author text takes the remaining row width through weight, which pushes the date
            // and the delete button to the right edge.
            Text(m.author ?: "—", Modifier.weight(1f), style = KrmTheme.font(13, FontWeight.SemiBold), color = KrmTheme.Gray.g900)
            Text(ticketFmtDate(m.createdAt), style = KrmTheme.captionFont, color = KrmTheme.Gray.textMuted)
            // The delete button appears only when the server allows it and the message has an id;
            // the delete dialog later relies on that id being non-null.
            if (m.canDelete == true && m.id != null) {
                IconButton(onClick = { deletingMsg.value = m }, Modifier.size(28.dp)) {
                    Icon(Icons.Filled.Delete, "Supprimer le message", Modifier.size(16.dp), tint = KrmTheme.Gray.g400)
                }
            }
        }
        // The content goes through ticketPlainText and is skipped when the result is blank, so a
        // message with only attachments shows no empty text line.
        ticketPlainText(m.content).takeIf { it.isNotBlank() }?.let {
            Text(it, style = KrmTheme.bodyFont, color = KrmTheme.Gray.g800)
        }
        m.attachments.orEmpty().forEach { a ->
            val file = a.asGedFile
            // Tapping an attachment row sets viewing, which opens the viewer dialog at the end of
            // TicketDetailList.
            Row(
                Modifier.fillMaxWidth().clickable { viewing.value = file },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Images get a 40 dp thumbnail loaded through gedRepo; other files show a generic
                // file icon.
                if (a.isImage) GedThumb(file, gedRepo, Modifier.size(40.dp))
                else Icon(Icons.AutoMirrored.Filled.InsertDriveFile, null, Modifier.size(20.dp), tint = primary)
                Text(a.name ?: "Pièce jointe", color = primary, style = KrmTheme.captionFont)
            }
        }
    }
}

/**
 * Contenu défilant du ticket : carte d'en-tête, actions, conversation et historique, avec les
 * dialogues d'assignation, de suppression d'un message et de visualisation d'une pièce jointe.
 */
@Composable
internal fun TicketDetailList(
    listState: LazyListState, d: TicketDetail?, primary: Color, nav: NavController, repo: TicketRepository,
    scope: CoroutineScope, id: String, store: AuthStore, gedRepo: GedRepository, loading: MutableState<Boolean>,
    error: MutableState<String?>, canUpdate: MutableState<Boolean>, canStatus: MutableState<Boolean>,
    canAssign: MutableState<Boolean>, actionBusy: MutableState<Boolean>, statusMenu: MutableState<Boolean>,
    detail: MutableState<TicketDetail?>, canReply: MutableState<Boolean>, canDelete: MutableState<Boolean>,
    priorityMenu: MutableState<Boolean>, showAssign: MutableState<Boolean>, agents: MutableState<List<TicketAgent>>,
    agentsLoading: MutableState<Boolean>, showHistory: MutableState<Boolean>, deletingMsg: MutableState<TicketMessage?>,
    viewing: MutableState<GedFile?>,
) {
    // The edit-sheet and delete-confirmation flags are local to this composable; the other dialog
    // flags come from the screen.
    val showEdit = remember { mutableStateOf(false) }
    val confirmDelete = remember { mutableStateOf(false) }
    LazyColumn(
        Modifier.fillMaxSize(), state = listState,
        contentPadding = PaddingValues(KrmTheme.spacing, 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (d == null) {
            item {
                // With no ticket yet, the item shows a spinner while loading, shows "Ticket
                // introuvable" when loading finished without error, and stays empty when an error
                // is set.
                if (loading.value) KrmLoading()
                else if (error.value == null) KrmEmptyState(icon = Icons.Filled.AttachFile, title = "Ticket introuvable")
            }
        } else {
            // TicketDetailCardContent returns content that is invoked with the card's receiver
            // through (this).
            item { KrmCard { TicketDetailCardContent(d, primary)(this) } }
            // The maintenance row is added only when the ticket has a non-empty elements list.
            d.maintenance?.elements?.takeIf { it.isNotEmpty() }?.let { elements ->
                item { Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) { TicketMaintenanceChips(elements, primary) } }
            }
            item {
                TicketDetailActionsItem(d, loading, actionBusy, canReply, canUpdate, canStatus, canAssign, canDelete,
                    statusMenu, priorityMenu, showAssign, agents, agentsLoading, error, detail, repo, store, scope, id,
                    primary, listState)
            }
            // The edit/delete row exists only when at least one of the two rights holds, and each
            // button appears only with its own right.
            if (canUpdate.value || canDelete.value) {
                item {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Both buttons are disabled while actionBusy is set, so neither edit nor
                        // delete can start during another ticket action.
                        if (canUpdate.value) KrmSecondaryButton("Modifier", Modifier.weight(1f), icon = Icons.Filled.Edit,
                            enabled = !actionBusy.value) { showEdit.value = true }
                        if (canDelete.value) KrmSecondaryButton("Supprimer", Modifier.weight(1f), icon = Icons.Filled.Delete,
                            enabled = !actionBusy.value) { confirmDelete.value = true }
                    }
                }
            }
            d.description?.let { ticketPlainText(it) }?.takeIf { it.isNotBlank() }?.let { desc ->
                item { KrmCard { Text(desc, style = KrmTheme.bodyFont, color = KrmTheme.Gray.g800) } }
            }
            items(d.messages.orEmpty()) { m ->
                TicketMessageBubble(m, primary, gedRepo, deletingMsg, viewing)
            }
            // The history toggle appears only when history has entries. The collapsed label shows
            // the count, for example " Historique (3)" for three entries. showHistory is held by
            // the screen, not by this list.
            if (!d.history.isNullOrEmpty()) {
                item {
                    TextButton(onClick = { showHistory.value = !showHistory.value }) {
                        Icon(Icons.Filled.History, null, Modifier.size(16.dp))
                        Text(if (showHistory.value) " Masquer l'historique" else " Historique (${d.history.size})")
                    }
                }
                if (showHistory.value) items(d.history) { h ->
                    Column {
                        // listOfNotNull drops a null date or user, so an entry without a user
                        // shows only the date, with no separator.
                        Text(listOfNotNull(ticketFmtDate(h.createdAt), h.user).joinToString(" · "),
                            style = KrmTheme.captionFont, color = KrmTheme.Gray.textMuted)
                        Text(h.description ?: h.action ?: "", style = KrmTheme.captionFont, color = KrmTheme.Gray.g800)
                        // Each change prints its label, or the field name when there is no label,
                        // with "—" for a missing value; for example "Priorité : — → Haute".
                        h.changes.orEmpty().forEach { c ->
                            Text("${c.label ?: c.field} : ${c.oldValue ?: "—"} → ${c.newValue ?: "—"}",
                                style = KrmTheme.captionFont, color = KrmTheme.Gray.g500)
                        }
                    }
                }
            }
        }
    }

    // The edit sheet's customer-search right comes from the ticket's own flag, or else from the
    // account's "ticketing.update". A save puts the returned ticket straight into detail instead
    // of rereading it.
    if (showEdit.value && d != null) {
        TicketEditSheet(repo, id, d, d.can?.searchCustomers ?: store.can("ticketing.update"),
            onDismiss = { showEdit.value = false },
            onSaved = { detail.value = it; showEdit.value = false })
    }

    // The confirm button comes from DeleteTicketButton, which receives the dialog flag together
    // with the busy, error and rights states.
    if (confirmDelete.value) {
        AlertDialog(
            onDismissRequest = { confirmDelete.value = false },
            title = { Text("Supprimer le ticket") },
            text = { Text("Le ticket et sa conversation seront supprimés.") },
            confirmButton = {
                DeleteTicketButton(repo, scope, id, nav, store, confirmDelete, actionBusy, error, canReply, canDelete, canUpdate).Content()
            },
            dismissButton = { TextButton(onClick = { confirmDelete.value = false }) { Text("Annuler") } },
        )
    }

    if (showAssign.value) {
        AlertDialog(
            onDismissRequest = { showAssign.value = false },
            title = { Text("Assigner le ticket") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // The spinner is shown above the entries rather than in their place. A null
                    // entry is always listed first as "Non assigné", and picking it passes a null
                    // agent id to assign.
                    if (agentsLoading.value) KrmLoading()
                    (listOf<TicketAgent?>(null) + agents.value).forEach { a ->
                        Text(a?.name ?: "Non assigné", Modifier.fillMaxWidth().clickable {
                            showAssign.value = false
                            // The dialog closes before the assignment runs, and runTicketAction
                            // rereads the ticket afterwards.
                            runTicketAction(scope, repo, id, store, actionBusy, error, detail, loading, canReply, canUpdate,
                                canStatus, canAssign, canDelete) { repo.assign(id, a?.id) }
                        }.padding(vertical = 10.dp))
                    }
                }
            },
            confirmButton = { TextButton(onClick = { showAssign.value = false }) { Text("Fermer") } },
        )
    }

    // The confirmation stays open while deletingMsg holds a message. Its id is non-null because
    // the bubble only offers deletion for messages that have an id.
    deletingMsg.value?.let { m ->
        AlertDialog(
            onDismissRequest = { deletingMsg.value = null },
            title = { Text("Supprimer le message") },
            text = { Text("Ce message sera supprimé du ticket.") },
            confirmButton = {
                TextButton(onClick = {
                    deletingMsg.value = null
                    runTicketAction(scope, repo, id, store, actionBusy, error, detail, loading, canReply, canUpdate,
                        canStatus, canAssign, canDelete) { repo.deleteMessage(id, m.id!!) }
                }) { Text("Supprimer") }
            },
            dismissButton = { TextButton(onClick = { deletingMsg.value = null }) { Text("Annuler") } },
        )
    }

    // The viewer receives the opened file plus the attachments of all messages, flattened in
    // thread order.
    viewing.value?.let { f ->
        GedViewerDialog(file = f, onDismiss = { viewing.value = null },
            files = d?.messages.orEmpty().flatMap { it.attachments.orEmpty() }.map { it.asGedFile })
    }
}
