/*
 * Turns campaign statistics into label/value rows in the caller's Column, with the same two-column
 * layout as the info rows. Any statistic with nothing to show is left out.
 */
package com.renmefen.mobile.ui.communication

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.ui.theme.KrmTheme

import kotlin.collections.listOfNotNull

@Composable
internal fun ColumnScope.CampaignStatsRows(stats: CampaignStats) {
    // Counts become text via toString. Opens, clicks and bounces join the count and the pctText
    // rate with a middle dot, so 120 plus a rate gives "120 · <rate>". Either part alone shows by
    // itself, and both null give an empty string, which the blank check then drops.
    val rows = listOf(
        "Destinataires" to stats.recipients?.toString(),
        "Envoyés" to stats.sent?.toString(),
        "Délivrés" to stats.delivered?.toString(),
        "Ouverts" to listOfNotNull(
            stats.opened?.toString(),
            stats.openRate?.let { pctText(it) },
        ).joinToString(" · "),
        "Clics" to listOfNotNull(
            stats.clicked?.toString(),
            stats.clickRate?.let { pctText(it) },
        ).joinToString(" · "),
        "Rebonds" to listOfNotNull(
            stats.bounced?.toString(),
            stats.bounceRate?.let { pctText(it) },
        ).joinToString(" · "),
        "Désinscriptions" to stats.unsubscribed?.toString(),
    )
    // Rows without a value are skipped
    rows.forEach { (label, value) ->
        if (!value.isNullOrBlank()) {
            // Only rows with a non-null, non-blank value get here, and they keep the order of the
            // list above.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 3.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // The 0.45/0.55 weights keep labels and values in aligned columns.
                Text(
                    label,
                    modifier = Modifier.weight(0.45f),
                    style = KrmTheme.captionFont,
                    color = KrmTheme.Gray.g500,
                )
                Text(
                    value,
                    modifier = Modifier.weight(0.55f),
                    style = KrmTheme.font(14, FontWeight.Medium),
                    color = KrmTheme.Gray.g900,
                )
            }
        }
    }
}
