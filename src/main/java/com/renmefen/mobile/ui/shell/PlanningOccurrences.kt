/*
 * Lays out a day's occurrences as rows inside the caller's column, with indented dividers between
 * them, or shows a muted placeholder when nothing is planned.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.components.KrmDivider
import com.renmefen.mobile.ui.theme.KrmTheme

@Composable
internal fun ColumnScope.PlanningOccurrenceList(
    list: List<PlanningOccurrence>,
    primary: Color,
) {
    // The placeholder and the loop do not depend on each other, and for an empty list the loop
    // draws nothing.
    if (list.isEmpty()) {
        Text(
            "Rien de prévu",
            style = KrmTheme.captionFont,
            color = KrmTheme.Gray.textMuted,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
        )
    }
    list.forEachIndexed { i, occurrence ->
        PlanningRow(o = occurrence, primary = primary)
        // Dividers go only between rows, so three occurrences give two dividers and one gives
        // none.
        if (i < list.lastIndex) KrmDivider(indent = 34.dp)
    }
}
