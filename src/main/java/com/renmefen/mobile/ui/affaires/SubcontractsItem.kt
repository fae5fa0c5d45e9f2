/*
 * Renders one card listing an affair's subcontracts, one block per ASubcontract. Each block has a
 * header row with the subcontractor and label beside the pre-tax amount, then a caption line of
 * status, reference, amount still owed and a reverse-charge mention. Blocks are separated by
 * dividers. An empty list yields an empty card.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmDivider
import com.renmefen.mobile.ui.documents.docFmtMoney
import com.renmefen.mobile.ui.theme.KrmTheme

/** Section « Sous-traitance » : carte listant les sous-traitances de l'affaire
 * (sous-traitant · libellé, montant HT €, statut, référence, reste dû,
 * mention autoliquidation si reverseChargeVat). */
internal class SubcontractsItem(private val list: List<ASubcontract>) {
    @Composable
    operator fun invoke(scope: LazyItemScope): Unit = scope.run {
        // Zero card padding lets each block and divider set its own insets.
        KrmCard(padding = 0.dp) {
            list.forEachIndexed { i, s ->
                Column(
                    modifier = Modifier.fillMaxWidth()
                        .padding(horizontal = 14.dp, vertical = 9.dp),
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Null parts are dropped before joining, so a lone label shows without a
                        // separator. If the joined text is blank (both null, or a single blank
                        // value), the generic title is used instead.
                        val head = listOfNotNull(s.subcontractor, s.label)
                            .joinToString(" · ").ifBlank { "Sous-traitance" }
                        // Weight 1 gives the title the leftover width, so the amount keeps its
                        // full width and a long title wraps or ellipsizes.
                        Text(head, style = KrmTheme.font(14, FontWeight.Medium),
                            color = KrmTheme.Gray.g900, maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f))
                        // A null amount is formatted as 0.0. If the formatter returns null, only "
                        // HT" remains.
                        Text("${docFmtMoney(s.amountHt ?: 0.0, "EUR") ?: ""} HT",
                            style = KrmTheme.font(13, FontWeight.SemiBold),
                            color = KrmTheme.Gray.g800)
                    }
                    // statusLabel wins over the raw status, and a blank reference is skipped. If
                    // every part is absent, meta is an empty string and the caption line is empty.
                    val meta = listOfNotNull(
                        s.statusLabel ?: s.status,
                        s.reference?.takeIf { it.isNotBlank() },
                        s.remaining?.let { "reste ${docFmtMoney(it, "EUR")}" },
                        if (s.reverseChargeVat == true) "autoliquidation" else null,
                    ).joinToString(" · ")
                    Text(meta, style = KrmTheme.captionFont, color = KrmTheme.Gray.g500)
                }
                // Only blocks before the last get a divider, so a one-item list has none.
                if (i < list.lastIndex) KrmDivider(indent = 14.dp)
            }
        }
    }
}
