/*
 * Renders a map group's items as rows inside the caller's column, each with a stretching text
 * column for title and subtitle and an optional trailing badge, separated by dividers.
 */
package com.renmefen.mobile.ui.map

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.ui.components.KrmDivider
import com.renmefen.mobile.ui.theme.KrmTheme

/**
 * Rader för en kartgrupps objekt: titel, valfri undertitel och valfri märkning,
 * med avdelare mellan raderna.
 *
 * Renderas inuti en grupp-[KrmCard] via ColumnScope-slot — utan egen KrmCard.
 */
@Composable
fun ColumnScope.MapGroupContent(group: MapGroup) {
    // A null item list counts as empty, so nothing is drawn.
    val items = group.items ?: emptyList()
    items.forEachIndexed { index, item ->
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 9.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f gives this column the width the badge leaves, so long titles wrap or
            // ellipsize instead of pushing the badge out.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // A null title shows a dash; text past two lines ends in an ellipsis.
                Text(item.title ?: "—", color = KrmTheme.Gray.g900, style = KrmTheme.font(14, FontWeight.Medium), maxLines = 2, overflow = TextOverflow.Ellipsis)
                // Null or blank subtitles add no line.
                item.subtitle?.takeIf { it.isNotBlank() }?.let { sub ->
                    Text(sub, color = KrmTheme.Gray.g500, style = KrmTheme.captionFont, maxLines = 1)
                }
            }
            // A null or blank badge is left out entirely.
            item.badge?.takeIf { it.isNotBlank() }?.let { badge ->
                Text(badge, color = KrmTheme.Gray.g600, style = KrmTheme.font(11, FontWeight.SemiBold))
            }
        }
        // With three items, indices 0 and 1 get a divider below them; index 2, the last, does not.
        if (index < items.lastIndex) KrmDivider(indent = 12.dp)
    }
}
