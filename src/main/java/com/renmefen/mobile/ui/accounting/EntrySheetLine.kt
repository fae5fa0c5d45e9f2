/*
 * Renders one accounting entry's lines inside a column. Each line shows its account code and name,
 * an optional description and one signed amount, followed by a total row. When the entry has no
 * lines, a hint is shown instead of the list, but the divider and the total row are still drawn.
 */
package com.renmefen.mobile.ui.accounting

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

@Composable
fun ColumnScope.EntrySheetLine(e: AcctEntry) {
    val lines = e.lines.orEmpty()
    if (lines.isEmpty()) {
        Text(
            "Lignes non détaillées ici : ouvrez l'écriture depuis l'onglet Écritures.",
            style = KrmTheme.captionFont, color = KrmTheme.Gray.g500,
            modifier = Modifier.padding(12.dp)
        )
    }
    lines.forEachIndexed { i, line ->
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight gives the label column the width left over after the amount, so long labels
            // are ellipsized rather than pushing the amount aside.
            Column(Modifier.weight(1f)) {
                // The trim drops the stray space when one part is null, so code "512" with no name
                // gives "512".
                Text(
                    "${line.accountCode.orEmpty()} ${line.accountName.orEmpty()}".trim(),
                    style = KrmTheme.font(13.5, FontWeight.Medium), color = KrmTheme.Gray.g900,
                    maxLines = 1, overflow = TextOverflow.Ellipsis
                )
                line.description?.takeIf { it.isNotBlank() }?.let {
                    Text(it, style = KrmTheme.font(11), color = KrmTheme.Gray.g500,
                        maxLines = 1)
                }
            }
            // A positive debit wins. A null or zero debit falls back to credit, so debit 0.0 with
            // credit 40.0 shows "C" followed by eur(40.0).
            Text(
                if ((line.debit ?: 0.0) > 0) "D ${eur(line.debit)}" else "C ${eur(line.credit)}",
                style = KrmTheme.font(13, FontWeight.SemiBold), color = KrmTheme.Gray.g800
            )
        }
        // Inset dividers go only between lines; after the last line, the full-width divider below
        // takes over.
        if (i < lines.lastIndex) KrmDivider(Modifier, 12.dp)
    }
    KrmDivider()
    Row(
        Modifier.fillMaxWidth().padding(12.dp)
    ) {
        Text("Total", style = KrmTheme.font(13, FontWeight.Bold),
            color = KrmTheme.Gray.g700, modifier = Modifier.weight(1f))
        // The totals are read from the entry itself rather than summed from the lines shown above.
        Text("D ${eur(e.totalDebit)} · C ${eur(e.totalCredit)}",
            style = KrmTheme.font(13, FontWeight.Bold), color = KrmTheme.Gray.g900)
    }
}
