/*
 * Renders each receivable line inside the caller's column as a label, a quantity summary and a
 * fixed-width decimal field. Field text is read from and written back to the caller-owned map
 * keyed by line id, so entered quantities outlive recomposition and the caller can collect them.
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

/** Liste des lignes de commande à réceptionner (description, qté commandée/reçue/reste)
 *  et saisie de la quantité réceptionnée par ligne, rangée dans [qty] par identifiant
 *  de ligne. */
@Composable
internal fun ColumnScope.DocReceiveLineContent(
    context: DocReceiveContext,
    qty: SnapshotStateMap<Long, String>,
) {
    // A null line list is treated as empty, so nothing is drawn.
    val lines = context.lines.orEmpty()
    lines.forEachIndexed { i, line ->
        Row(
            modifier = Modifier.fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Weight 1f gives the text column all width left after the 92.dp field.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // A null or blank description falls back to the reference, then to "Ligne"; e.g.
                // description "  " with reference "R-1" shows "R-1".
                Text(
                    text = line.description?.takeIf { it.isNotBlank() } ?: (line.reference ?: "Ligne"),
                    style = KrmTheme.font(14, FontWeight.Medium),
                    color = KrmTheme.Gray.g900,
                    maxLines = 2, overflow = TextOverflow.Ellipsis,
                )
                // The unit is appended with a leading space only when non-null; a null remaining
                // counts as 0.0, so 0.0, negative or missing remainders take the success colour.
                Text(
                    text = "Commandé ${fmtQty(line.quantity)} · reçu ${fmtQty(line.quantityReceived)} · " +
                        "reste ${fmtQty(line.remaining)}${line.unit?.let { " $it" } ?: ""}",
                    style = KrmTheme.font(11.5),
                    color = if ((line.remaining ?: 0.0) <= 0.0) KrmTheme.success else KrmTheme.Gray.g500,
                )
            }
            // With no entry in the map the field shows empty; each edit stores the raw text
            // unparsed.
            KrmTextField(
                value = qty[line.lineId].orEmpty(),
                onValueChange = { qty[line.lineId] = it },
                modifier = Modifier.width(92.dp),
                keyboardType = KeyboardType.Decimal,
            )
        }
        // Dividers go only between rows, so a single line gets none.
        if (i < lines.lastIndex) KrmDivider(indent = 12.dp)
    }
}
