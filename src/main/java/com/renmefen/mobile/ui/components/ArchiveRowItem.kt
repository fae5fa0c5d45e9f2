/*
 * Draws one archived record as a card with a title, an optional muted line and a Restaurer button.
 * The button does not restore anything: it only writes the row into confirm, which the caller
 * reads to show its confirmation, and it stays disabled while busy is true.
 */
package com.renmefen.mobile.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.theme.KrmTheme

/** Ligne d'archive « nom · référence · date » + Restaurer (ouvre la confirmation [confirm]). */
@Composable
internal fun ArchiveRowItem(
    row: ArchiveRow,
    noun: String,
    page: MutableState<ArchivePage?>,
    confirm: MutableState<ArchiveRow?>,
    busy: MutableState<Boolean>,
) {
    // Null parts are dropped before joining, so a reference "R-12" with no date label gives just
    // "R-12", and two nulls give an empty string that hides the second line.
    val sub = listOfNotNull(row.reference, archiveDateLabel(row.archivedAt)).joinToString(" · ")
    KrmCard(Modifier.padding(horizontal = KrmTheme.spacing, vertical = 4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.fillMaxWidth(0.72f)) {
                // The title falls back from name to reference, then to the generic noun passed by
                // the caller.
                Text(row.name ?: row.reference ?: noun, style = KrmTheme.font(15, FontWeight.SemiBold), maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (sub.isNotEmpty())
                    Text(sub, style = KrmTheme.font(12), color = KrmTheme.Gray.textMuted, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Spacer(Modifier.weight(1f))
            KrmButton("Restaurer", enabled = !busy.value, onClick = { confirm.value = row })
        }
    }
}
