/*
 * Lists map markers inside a parent column. Each row shows a coloured dot, a title, a joined
 * detail line, an optional distance from the current fix, an optional badge and a chevron. Tapping
 * a row writes that marker into the caller-owned selected state. Rows are separated by indented
 * dividers, and a trailing caption counts the markers left out by the cap.
 */
package com.renmefen.mobile.ui.map

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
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

import com.renmefen.mobile.data.GeoFix
import com.renmefen.mobile.ui.components.KrmDivider
import com.renmefen.mobile.ui.theme.KrmTheme

/**
 * The ColumnScope receiver is needed because the text column uses weight, so this must be called
 * from inside a Column.
 */
@Composable
private fun ColumnScope.MarkerListContent(
    markers: List<MapMarker>,
    me: GeoFix?,
    primary: Color,
    selected: MutableState<MapMarker?>,
    tint: Color,
) {
    // Only the first 200 markers are listed; the remainder is summarised below.
    val shown = markers.take(200)
    // The index is used only to decide whether a divider follows the row.
    shown.forEachIndexed { i, m ->
        Row(
            Modifier
                .fillMaxWidth()
                .clickable { selected.value = m }
                .padding(horizontal = 12.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Box(
                Modifier
                    .size(10.dp)
                    .clip(CircleShape)
                    .background(hex(m.color, tint)),
            )
            // weight(1f) gives this column the leftover width, so distance, badge and chevron keep
            // their natural size while long text ellipsizes.
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.spacedBy(1.dp)) {
                // A null title falls back to "Point"; an empty title is shown as it is.
                Text(
                    m.title ?: "Point",
                    color = KrmTheme.Gray.g900,
                    style = KrmTheme.font(14, FontWeight.SemiBold),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // Blank parts are dropped before joining. For example, subtitle "Cafe", a null
                // address and meta "  " give "Cafe". If all three are missing, the result is an
                // empty string, which takeIf turns into null so no second line is drawn.
                val sub = listOfNotNull(
                    m.subtitle?.takeIf { it.isNotBlank() },
                    m.address?.takeIf { it.isNotBlank() },
                    m.meta?.takeIf { it.isNotBlank() },
                ).joinToString(" · ").takeIf { it.isNotBlank() }
                if (sub != null) {
                    Text(
                        sub,
                        color = KrmTheme.Gray.g500,
                        style = KrmTheme.captionFont,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
            // Distance text appears only when distanceM yields a value; me itself may be null.
            val d = m.distanceM(me)
            if (d != null) {
                Text(
                    fmtDistance(d),
                    color = primary,
                    style = KrmTheme.font(11.5, FontWeight.SemiBold),
                    maxLines = 1,
                )
            }
            if (!m.badge.isNullOrBlank()) {
                Text(
                    m.badge,
                    color = tint,
                    style = KrmTheme.font(11, FontWeight.SemiBold),
                    maxLines = 1,
                )
            }
            Icon(Icons.Filled.ChevronRight, null, Modifier.size(16.dp), tint = KrmTheme.Gray.g300)
        }
        // The last row gets no divider. The 32.dp indent equals the 12 padding plus the 10 dot
        // plus the 10 spacing, so the line starts under the text.
        if (i < shown.size - 1) KrmDivider(indent = 32.dp)
    }
    // With 250 markers, 200 rows are drawn and the caption reads "+50 autre(s)".
    if (markers.size > 200) {
        Text(
            "+${markers.size - 200} autre(s) — affinez le filtre.",
            modifier = Modifier.padding(12.dp),
            color = KrmTheme.Gray.g500,
            style = KrmTheme.captionFont,
        )
    }
}
