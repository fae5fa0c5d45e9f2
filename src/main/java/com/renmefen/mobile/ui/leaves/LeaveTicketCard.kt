/*
 * Renders one leave as a card: type with a status badge, the period, an optional day count, the
 * reason, the refusal reason, a missing-justification note, one tappable row per attachment, then
 * the attach and cancel actions. Tapping an attachment row calls the handler that
 * OpenLeaveAttachment builds from the auth store, the leave, a coroutine scope, the file opener
 * and a local error state. That error state is shown under the attachment rows. Attaching and
 * cancelling are left to the caller through onAttach and onCancel.
 */
package com.renmefen.mobile.ui.leaves

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmBadge
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmSecondaryButton
import com.renmefen.mobile.ui.components.SensitiveFileOpener
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary

/**
 * Carte d'un congé : type, statut, période, motifs, justificatifs (ouverture par [files]),
 * ajout d'un justificatif et annulation selon les droits du serveur.
 */
@Composable
fun LeaveTicketCard(
    l: LeaveItem,
    files: SensitiveFileOpener,
    attachBusy: Boolean,
    onAttach: () -> Unit,
    onCancel: () -> Unit,
) {
    val store = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    // Error text for this card, handed to the attachment handler and shown under the attachment
    // rows; null hides it.
    val error = remember { mutableStateOf<String?>(null) }
    // The handler is built again on every composition, so it always sees the current leave.
    val open = OpenLeaveAttachment(store, l, scope, files, error)
    KrmCard {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(l.leaveType?.name ?: "Congé", style = KrmTheme.font(15, FontWeight.SemiBold),
                color = KrmTheme.Gray.g900, modifier = Modifier.weight(1f))
            KrmBadge(l.status, l.statusLabel, key = leaveBadgeKey(l.status))
        }
        Text("Du ${leaveFmtDate(l.startDate)} au ${leaveFmtDate(l.endDate)}", style = KrmTheme.bodyFont, color = KrmTheme.Gray.g700)
        // leaveFmtDays may return an empty string, and then no day-count line is drawn.
        leaveFmtDays(l.daysCount).takeIf { it.isNotEmpty() }?.let { Text(it, style = KrmTheme.captionFont, color = KrmTheme.Gray.g500) }
        l.reason?.takeIf { it.isNotBlank() }?.let { Text(it, style = KrmTheme.captionFont, color = KrmTheme.Gray.g600) }
        l.rejectionReason?.takeIf { it.isNotBlank() }?.let {
            Text("Motif du refus : $it", style = KrmTheme.captionFont, color = KrmTheme.danger)
        }
        // No line is drawn when missingNote returns null.
        LeaveJustification.missingNote(l)?.let { Text(it, style = KrmTheme.captionFont, color = KrmTheme.warning) }
        l.attachments.orEmpty().forEach { a ->
            Row(
                Modifier.fillMaxWidth().clickable(enabled = files.busy == null) { open(a) }.padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The busy key is "leave-<leave id>-<attachment id>", so leave 12 with attachment
                // 5 matches "leave-12-5", and only that row swaps its icon for a spinner.
                if (files.busy == "leave-${l.id}-${a.id}") {
                    CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp, color = krmPrimary)
                } else Icon(Icons.Filled.AttachFile, null, Modifier.size(16.dp), tint = krmPrimary)
                Text(LeaveJustification.attachmentTitle(a), style = KrmTheme.font(13), color = KrmTheme.Gray.g900, modifier = Modifier.weight(1f))
                LeaveJustification.sizeLabel(a.size)?.let { Text(it, style = KrmTheme.captionFont, color = KrmTheme.Gray.g500) }
            }
        }
        error.value?.let { Text(it, style = KrmTheme.captionFont, color = KrmTheme.danger) }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The attach action shows only when the server's can map holds attach = true; a
            // missing map or key hides it.
            if (l.can?.get("attach") == true) {
                if (attachBusy) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp, color = krmPrimary)
                else KrmSecondaryButton("Ajouter un justificatif", compact = true, onClick = onAttach)
            }
            // A server cancel flag always wins; the status is checked only when the flag is
            // missing. For example, can = {cancel: false} on a pending leave hides the button,
            // while a null can map on a pending leave shows it.
            if (l.can?.get("cancel") ?: (l.status == "pending")) {
                TextButton(onClick = onCancel) { Text("Annuler", color = KrmTheme.danger) }
            }
        }
    }
}
