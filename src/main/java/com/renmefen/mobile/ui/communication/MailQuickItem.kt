/*
 * Renders one mail as a full-width tappable row followed by a divider: sender and relative time on
 * the first line, subject on the second, and a mark-unread icon button at the end only when the
 * mail counts as read. Tapping the row calls onOpen and the button calls onMarkUnread; the item
 * keeps no state of its own.
 */
package com.renmefen.mobile.ui.communication

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MarkEmailUnread
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.components.KrmDivider
import com.renmefen.mobile.ui.messaging.relativeTime
import com.renmefen.mobile.ui.theme.KrmTheme

/** Ligne compacte du panneau mail : expéditeur, date, objet ; « non lu » pour un mail lu. */
@Composable
internal fun MailQuickItem(message: MailItem, onOpen: () -> Unit, onMarkUnread: () -> Unit) {
    // Only an explicit false counts as unread; a null isRead is treated as read, so it gets medium
    // weight and the mark-unread button.
    val unread = message.isRead == false
    Row(Modifier.fillMaxWidth().clickable(onClick = onOpen).padding(start = KrmTheme.spacing, end = 4.dp, top = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // The weight lets the text column take the width left after the button, so a long sender
        // or subject is cut with an ellipsis instead of pushing the button out.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Falls back from sender name to sender address, then to a dash when both are
                // null.
                Text(message.fromName ?: message.fromEmail ?: "—", color = KrmTheme.Gray.g900, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    style = KrmTheme.font(14, if (unread) FontWeight.Bold else FontWeight.Medium), modifier = Modifier.weight(1f))
                Text(relativeTime(message.receivedAt), color = KrmTheme.Gray.g500, style = KrmTheme.captionFont)
            }
            Text(message.subject ?: "(sans objet)", color = KrmTheme.Gray.g700, style = KrmTheme.captionFont,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        if (!unread) IconButton(onClick = onMarkUnread) {
            Icon(Icons.Filled.MarkEmailUnread, "Marquer non lu", Modifier.size(18.dp), tint = KrmTheme.Gray.g400)
        }
    }
    KrmDivider()
}
