/*
 * Renders document history entries as a timeline in the caller's column, one padded block per
 * entry with a title, an optional meta line and an optional list of changed fields, with dividers
 * between blocks.
 */
package com.renmefen.mobile.ui.documents

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.components.KrmDivider
import com.renmefen.mobile.ui.theme.KrmTheme

// ────────────────────────────────────────────────────────────────────────────
//  Historique : timeline des actions sur le document.
// ────────────────────────────────────────────────────────────────────────────

@Composable
internal fun ColumnScope.DocHistoryItems(items: List<DocHistoryItem>) {
    items.forEachIndexed { i, h ->
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // A null or blank label falls back to the text that historyActionLabel gives for the
            // action.
            Text(
                h.label?.ifBlank { null } ?: historyActionLabel(h.action),
                style = KrmTheme.font(14, FontWeight.Medium),
                color = KrmTheme.Gray.g900,
            )
            // A blank user becomes null and listOfNotNull drops it, so the line shows only the
            // formatted date, with no leading separator.
            val meta = listOfNotNull(
                h.user?.ifBlank { null },
                docFmtDateTime(h.at),
            ).joinToString(" · ")
            // If every part is missing or blank, the meta line is skipped.
            if (meta.isNotBlank()) Text(meta, style = KrmTheme.captionFont, color = KrmTheme.Gray.g500)
            val changed = changedFields(h.changes)
            if (changed.isNotEmpty()) Text(
                "Champs : ${changed.joinToString(", ")}",
                style = KrmTheme.font(11.5),
                color = KrmTheme.Gray.textMuted,
            )
        }
        // Dividers go only between entries, so none follows the last one, and an empty list draws
        // nothing.
        if (i < items.lastIndex) KrmDivider(Modifier, 14.dp)
    }
}
