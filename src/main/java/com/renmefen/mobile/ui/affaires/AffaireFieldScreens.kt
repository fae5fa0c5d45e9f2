/*
 * Renders a billing summary card for an ABilling. One row shows three equal-width amount columns
 * formatted in euros, with a dash for null. Below it, an optional caption joins retention and
 * amendment details with " · ".
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.documents.docFmtDate
import com.renmefen.mobile.ui.documents.docFmtMoney
import com.renmefen.mobile.ui.theme.KrmTheme

import java.util.Locale

/** Carte de facturation :
 *  marché / facturé / reste + retenue de garantie et avenants. */
@Composable
private fun BillingCard(b: ABilling) {
    KrmCard(padding = 12.dp) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Each label/value pair becomes a column with weight 1f, so the three columns split
            // the row width evenly.
            listOf(
                "Marché" to b.marcheAmount,
                "Facturé" to b.billed,
                "Reste" to b.remaining,
            ).forEach { (label, value) ->
                Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                    Text(
                        text = label.uppercase(),
                        style = KrmTheme.font(10, FontWeight.SemiBold),
                        color = KrmTheme.Gray.textMuted,
                    )
                    // A null amount shows an em dash; maxLines = 1 keeps long amounts on one line.
                    Text(
                        text = value?.let { docFmtMoney(it, "EUR") } ?: "—",
                        style = KrmTheme.font(13.5, FontWeight.Bold),
                        color = KrmTheme.Gray.g900,
                        maxLines = 1,
                    )
                }
            }
        }
        // Rate and held amount are added only when positive, and the release date whenever
        // present. Amendments are added whenever nonzero, so negative totals still appear.
        val extras = buildList {
            // Locale.FRANCE gives a decimal comma, so 5.0 becomes "retenue 5,0 %".
            b.retentionRate?.takeIf { it > 0 }?.let { add("retenue %.1f %%".format(Locale.FRANCE, it)) }
            b.retentionHeld?.takeIf { it > 0 }?.let { add("retenu ${docFmtMoney(it, "EUR")}") }
            // If docFmtDate returns null, the raw value is shown instead.
            b.retentionReleasedAt?.let { add("libérée le ${docFmtDate(it) ?: it}") }
            b.amendmentsTotal?.takeIf { it != 0.0 }?.let { add("avenants ${docFmtMoney(it, "EUR")}") }
        }
        // With no extras, no caption is emitted and the card holds only the amount row.
        if (extras.isNotEmpty()) {
            Text(
                extras.joinToString(" · "),
                style = KrmTheme.captionFont,
                color = KrmTheme.Gray.g500,
            )
        }
    }
}
