/*
 * Renders each send-log entry as a padded block inside the caller's column, separated by dividers.
 * Each block shows the channel, then optional lines for recipient and subject, notes, a failure
 * message and date with user. The delete link deletes nothing: it stores the entry in
 * confirmDelete, and the shared busy state hides the link while it is true.
 */
package com.renmefen.mobile.ui.documents

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.ui.components.KrmDivider
import com.renmefen.mobile.ui.theme.KrmTheme

/**
 * Card body listing the send-log rows: channel, recipient/subject, notes,
 * failure reason, date/user, and a delete action for manual entries.
 */
@Composable
internal fun ColumnScope.DocSendLogsCardContent(
    logs: List<DocSendLog>,
    canManage: Boolean,
    busy: MutableState<Boolean>,
    confirmDelete: MutableState<DocSendLog?>,
) {
    logs.forEachIndexed { i, l ->
        Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // Channel label, with a "· noté à la main" tag for manually recorded sends.
            Text(docSendChannelLabel(l.channel) + (if (l.isManual == true) " · noté à la main" else ""), color = KrmTheme.Gray.g900, style = KrmTheme.font(14, FontWeight.Medium))
            // Blank parts are dropped before joining, so recipient "a@b" with no subject shows
            // "a@b", and if both are missing the line is skipped.
            listOfNotNull(l.recipient?.takeIf { it.isNotBlank() }, l.subject?.takeIf { it.isNotBlank() })
                .joinToString(" — ").takeIf { it.isNotBlank() }?.let { Text(it, color = KrmTheme.Gray.g600, style = KrmTheme.captionFont, maxLines = 2, overflow = TextOverflow.Ellipsis) }
            l.notes?.takeIf { it.isNotBlank() }?.let { Text(it, color = KrmTheme.Gray.g500, style = KrmTheme.captionFont) }
            // Matches the exact string "failed"; a non-blank error is appended after an em dash.
            if (l.status == "failed") Text("Échec de l'envoi" + (l.error?.takeIf { it.isNotBlank() }?.let { " — $it" } ?: ""), color = KrmTheme.dangerText, style = KrmTheme.captionFont, maxLines = 3, overflow = TextOverflow.Ellipsis)
            // The date and user are joined by " · ", and the line is omitted when neither is
            // present.
            listOfNotNull(docFmtDateTime(l.sentAt), l.user?.takeIf { it.isNotBlank() }).joinToString(" · ").takeIf { it.isNotBlank() }?.let { Text(it, color = KrmTheme.Gray.textMuted, style = KrmTheme.font(11.5)) }
            // A null isManual counts as not manual, so the link never appears for those entries.
            if (canManage && l.isManual == true && !busy.value) Text("Supprimer", color = KrmTheme.danger, style = KrmTheme.font(12.5, FontWeight.SemiBold), modifier = Modifier.padding(top = 2.dp).clickable { confirmDelete.value = l })
        }
        // Draws dividers only between entries, so a single entry gets none and an empty list
        // renders nothing.
        if (i < logs.lastIndex) KrmDivider(indent = 14.dp)
    }
}
