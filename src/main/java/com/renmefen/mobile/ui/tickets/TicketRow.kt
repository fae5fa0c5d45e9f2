/*
 * Renders one ticket as a tappable list row: a status-tinted icon tile, a title, status and
 * priority badges, a one-line subtitle and a trailing chevron. Optional text fields are turned
 * from blank to null so they drop out of the joined strings. Colors, labels and badge keys come
 * from ticket helper functions that take the status or priority. The whole row calls onClick when
 * tapped.
 */
package com.renmefen.mobile.ui.tickets

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.ConfirmationNumber
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.components.KrmBadge
import com.renmefen.mobile.ui.theme.KrmTheme

/** Row : pastille d'icône + #numéro · sujet · client · assigné · date. */
@Composable
internal fun TicketRow(item: TicketItem, onClick: () -> Unit) {
    val pc = ticketStatusColors(item.status)
    // A blank number becomes null, so no lone "#" appears; "42" gives "#42".
    val number = item.number?.ifBlank { null }?.let { "#$it" }
    // Only the present parts are joined, so number "42" and subject "Printer" give "#42 ·
    // Printer"; if both are missing, the empty join falls back to "Ticket".
    val title = listOfNotNull(number, item.subject?.ifBlank { null }).joinToString(" · ").ifBlank { "Ticket" }
    // The assignee entry is never null: a missing or blank name yields "Non assigné", while "Ana"
    // yields "→ Ana".
    val subtitle = listOfNotNull(
        item.customerName?.ifBlank { null },
        item.assigneeName?.ifBlank { null }?.let { "→ $it" } ?: "Non assigné",
        item.updatedAt?.let { ticketFmtDate(it) }?.ifBlank { null },
    ).joinToString(" · ")
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = KrmTheme.spacing, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The tile background and the icon tint both come from the status colors computed above.
        Box(
            Modifier.size(36.dp).clip(RoundedCornerShape(9.dp)).background(pc.bg),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Filled.ConfirmationNumber, null, Modifier.size(18.dp), pc.fg)
        }
        // weight(1f) gives this column the remaining width, which keeps the chevron at the right
        // edge.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                title,
                style = KrmTheme.font(15, FontWeight.SemiBold),
                color = KrmTheme.Gray.g900,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                KrmBadge(
                    item.status,
                    label = item.statusLabel?.ifBlank { null } ?: ticketStatusLabel(item.status),
                    domain = "ticket_status",
                    key = ticketStatusKey(item.status),
                )
                KrmBadge(
                    ticketPriorityKey(item.priority),
                    label = item.priorityLabel?.ifBlank { null } ?: ticketPriorityLabel(item.priority),
                )
            }
            if (subtitle.isNotEmpty()) {
                Text(subtitle, style = KrmTheme.captionFont, color = KrmTheme.Gray.g500, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        Icon(Icons.Filled.ChevronRight, null, Modifier.size(18.dp), KrmTheme.Gray.g300)
    }
}
