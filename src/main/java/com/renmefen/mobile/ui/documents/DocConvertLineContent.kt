/*
 * Renders one row per document line inside the caller's column, showing the line's label, its
 * quantity and its unit price before tax, next to a decimal text field. Each field reads its text
 * from the shared qty map and writes edits back to it, keyed by line id, so the caller holds all
 * entered values.
 */
package com.renmefen.mobile.ui.documents

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.ui.components.KrmDivider
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.theme.KrmTheme

@Composable
internal fun ColumnScope.DocConvertLineContent(
    lines: List<DocLine>,
    qty: SnapshotStateMap<Long, String>,
    detail: DocDetail,
) {
    // The index is used only to skip the divider after the last row, so a single line gets no
    // divider and an empty list renders nothing.
    lines.forEachIndexed { i, line ->
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // A blank description counts as missing, so the label falls back to the reference
                // and then to the fixed "Ligne".
                Text(
                    line.description?.ifBlank { null } ?: line.reference ?: "Ligne",
                    style = KrmTheme.font(14, FontWeight.Medium), color = KrmTheme.Gray.g900,
                    maxLines = 2, overflow = TextOverflow.Ellipsis,
                )
                // If docFmtMoney returns null, the separator is followed only by " HT".
                Text(
                    "Sur ${fmtQty(line.quantity)}${line.unit?.let { " $it" } ?: ""} · ${docFmtMoney(line.unitPriceHt, detail.currency) ?: ""} HT",
                    style = KrmTheme.font(11.5), color = KrmTheme.Gray.g500,
                )
            }
            // A null line id throws at the !!, and an id with no map entry shows an empty field.
            KrmTextField(
                value = qty[line.id!!] ?: "", onValueChange = { qty[line.id] = it },
                modifier = Modifier.width(92.dp),
                keyboardType = KeyboardType.Decimal,
            )
        }
        if (i < lines.lastIndex) KrmDivider(indent = 12.dp)
    }
}
