/*
 * Shows an ATimeSummary in a card as three figures side by side: total hours, approved hours and
 * pending count. A null field falls back to zero before formatting, so every column always shows a
 * value.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.timesheets.fmtHours

internal class AffaireTimeSummaryItem(private val summary: ATimeSummary) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        KrmCard(padding = 12.dp) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Each title/value pair becomes a column with weight 1f, so the three columns
                // split the row width equally, and adding a pair narrows every column.
                listOf(
                    "Heures" to fmtHours(summary.hours ?: 0.0),
                    "Approuvées" to fmtHours(summary.approvedHours ?: 0.0),
                    "À approuver" to (summary.pendingCount ?: 0).toString(),
                ).forEach { (title, value) ->
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        // The title is uppercased when displayed, so "Heures" shows as "HEURES",
                        // as a muted size-10 label above the bold size-14 value.
                        Text(title.uppercase(), color = KrmTheme.Gray.textMuted, style = KrmTheme.font(10, FontWeight.SemiBold))
                        Text(value, color = KrmTheme.Gray.g900, style = KrmTheme.font(14, FontWeight.Bold))
                    }
                }
            }
        }
    }
}
