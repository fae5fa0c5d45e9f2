/*
 * Renders the lines card of an intervention as one row per item, a placeholder when there are
 * none, and a right-aligned HT/TTC total. Line and card totals are read from the detail as given;
 * only the discount amount is derived here, from quantity and unit price through LineDiscount.
 */
package com.renmefen.mobile.ui.interventions

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.ui.components.LineDiscount
import com.renmefen.mobile.ui.theme.KrmTheme

// Contenu de la carte des lignes d'une intervention : lignes, remises éventuelles et totaux.
@Composable
internal fun ColumnScope.InterventionDetailItemsContent(detail: InterventionDetail) {
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // A null item list is treated like an empty one, so nothing is drawn here and the
        // placeholder below appears instead.
        detail.items.orEmpty().forEach { item ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weight lets the label column take the remaining width, which keeps the line
                // total pushed to the right edge.
                Column(
                    modifier = Modifier.weight(1.0f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The label falls back from product name to description to "Ligne", skipping
                    // blank strings as well as nulls.
                    Text(
                        text = item.productName?.takeIf { it.isNotBlank() }
                            ?: item.description?.takeIf { it.isNotBlank() }
                            ?: "Ligne",
                        color = KrmTheme.Gray.g900,
                        style = KrmTheme.font(14, FontWeight.Medium),
                    )
                    // Missing values stay visible: a null quantity prints as 0.0 and a null unit
                    // as an empty gap.
                    Text(
                        text = "${item.quantity ?: 0.0} ${item.unit ?: ""} × ${interventionFmtMoney(item.unitPriceHt)}",
                        color = KrmTheme.Gray.g500,
                        style = KrmTheme.captionFont,
                    )
                    // The gross amount is quantity times unit price, with nulls counted as zero;
                    // for example, 2 × 50.0 passes 100.0 along with the line's percent.
                    val da =
                        LineDiscount.amount((item.quantity ?: 0.0) * (item.unitPriceHt ?: 0.0), "percent", item.discountPercent)
                    // The discount note appears only when the computed amount is strictly
                    // positive.
                    if (da > 0.0) Text(
                        text = "Remise ${LineDiscount.field(item.discountPercent ?: 0.0)} % / − ${interventionFmtMoney(da)}",
                        color = KrmTheme.warning,
                        style = KrmTheme.font(12, FontWeight.SemiBold),
                    )
                }
                Text(
                    text = interventionFmtMoney(item.totalHt), color = KrmTheme.Gray.g900, style = KrmTheme.font(
                        14, FontWeight.SemiBold
                    )
                )
            }
        }
        if (detail.items.orEmpty().isEmpty()) {
            Text(
                text = "Aucune ligne.",
                color = KrmTheme.Gray.textMuted,
                style = KrmTheme.captionFont
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            // Both totals come straight from the detail and are not summed from the rows above.
            Text(
                text = "Total HT ${interventionFmtMoney(detail.totalHt)} · TTC ${interventionFmtMoney(detail.totalTtc)}",
                color = KrmTheme.Gray.g700,
                style = KrmTheme.font(13, FontWeight.SemiBold),
            )
        }
    }
}
