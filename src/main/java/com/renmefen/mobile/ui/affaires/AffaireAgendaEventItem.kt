/*
 * Renders one agenda event as a tappable card row inside a lazy list: a small colored dot, the
 * title, a time line and an optional location/calendar line. A tap writes the event into the
 * shared openState, which the caller can observe to open it. zoneState is only read here, and its
 * current value is passed to eventWhen to format the time.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.parseHexColor

import java.time.ZoneId

@Composable
internal fun LazyItemScope.AffaireAgendaEventItem(
    ev: AEvent,
    openState: MutableState<AEvent?>,
    zoneState: MutableState<ZoneId?>,
) {
    // A tap only assigns openState.value; the card keeps no state of its own.
    KrmCard(padding = 12.dp, onClick = { openState.value = ev }) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Box(Modifier.size(10.dp).clip(RoundedCornerShape(5.dp)).then(Modifier.padding(0.dp))) {
                Canvas(Modifier.fillMaxSize()) {
                    // Falls back to gray whenever parseHexColor yields null for the event's color.
                    drawCircle(parseHexColor(ev.color) ?: Color.Gray)
                }
            }
            // weight(1f) gives the text column all the width left after the dot, so a long title
            // is cut with an ellipsis instead of widening the row.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    ev.title ?: "Rendez-vous",
                    style = KrmTheme.font(15, FontWeight.SemiBold),
                    color = KrmTheme.Gray.g900,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(eventWhen(ev, zoneState.value), style = KrmTheme.captionFont, color = KrmTheme.Gray.g600)
                // Blank locations are dropped before joining. For example, "Salle 2" and "Travail"
                // give "Salle 2 · Travail", while a blank location and a null calendar give an
                // empty string, which becomes null so no line is drawn.
                val where = listOfNotNull(ev.location?.takeIf { it.isNotBlank() }, ev.calendarName)
                    .joinToString(" · ").takeIf { it.isNotBlank() }
                if (where != null) {
                    Text(where, style = KrmTheme.captionFont, color = KrmTheme.Gray.g500, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}
