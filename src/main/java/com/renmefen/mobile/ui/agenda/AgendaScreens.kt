package com.renmefen.mobile.ui.agenda

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.components.KrmBadge
import com.renmefen.mobile.ui.theme.KrmTheme

// A single agenda row: coloured bar, title, details line, optional status badge and a trailing chevron.
@Composable
internal fun AgendaRow(e: AgendaItem, primary: Color, onClick: () -> Unit) {
    val tint = hex(e.color, primary)
    // A cancelled row stays clickable. Only the title colour is muted.
    val cancelled = e.status == "cancelled"
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Box(Modifier.width(4.dp).height(36.dp).clip(RoundedCornerShape(2.dp)).background(tint))
        // The weight lets the text take only the leftover width, so the badge and chevron stay
        // visible and long text ellipsizes.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                e.title ?: "Événement",
                style = KrmTheme.font(14.5, FontWeight.SemiBold),
                color = if (cancelled) KrmTheme.Gray.textMuted else KrmTheme.Gray.g900,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // Only the parts that are present are joined with " · ". A blank location and a null
            // or zero attendee count are dropped, and if every part is absent the line is empty.
            Text(
                listOfNotNull(
                    agendaTimeRange(e.startAt, e.endAt, e.allDay),
                    e.location?.takeIf { it.isNotBlank() },
                    e.attendeesCount?.takeIf { it > 0 }?.let { "$it participant(s)" },
                ).joinToString(" · "),
                style = KrmTheme.captionFont,
                color = KrmTheme.Gray.g500,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        // Only cancelled and tentative items get a badge. Any other status, or none, shows no
        // badge, so ordinary events stay uncluttered.
        if (e.status == "cancelled" || e.status == "tentative") {
            KrmBadge(e.status, eventStatusLabel(e.status), domain = "event_status", key = eventStatusKey(e.status))
        }
        // The chevron has no content description because the whole row is the click target.
        Icon(Icons.Filled.ChevronRight, null, Modifier.size(16.dp), tint = KrmTheme.Gray.g300)
    }
}
