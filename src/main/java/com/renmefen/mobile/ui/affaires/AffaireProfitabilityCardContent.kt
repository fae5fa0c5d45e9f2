/*
 * Builds the body of a profitability card for one affaire inside a Compose column. It shows a
 * title, an optional caption, and rows of paired Tile cells for contract value, billing, costs,
 * margin, hours and budget, then a note on material resale. Each value comes from a field of the
 * ProfitRow through the formatting helpers, and positive drifts are tinted with the danger colour.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.ui.documents.docFmtDate
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.timesheets.fmtHours

@Composable
fun ColumnScope.AffaireProfitabilityCardContent(row: ProfitRow) {
    // The title falls back from name to code to the literal "Affaire", and long names are cut to
    // two lines with an ellipsis. The caption joins only the non-null parts with " · ", so a
    // customer and a date give "customer · depuis le <date>". A date that docFmtDate returns as
    // null is dropped from the caption, and when all three parts are missing the joined text is
    // blank and no caption is drawn.
    Text(
        row.name ?: row.code ?: "Affaire",
        Modifier,
        color = KrmTheme.Gray.g900,
        style = KrmTheme.headingFont,
        maxLines = 2, overflow = TextOverflow.Ellipsis)
    (listOfNotNull(row.customer, row.manager, docFmtDate(row.startDate)?.let { "depuis le $it" })
        .joinToString(" · ")).takeIf { it.isNotBlank() }?.let { Text(it, Modifier, color = KrmTheme.Gray.g500, style = KrmTheme.captionFont) }

    Spacer(Modifier.height(10.dp))
    // Both tiles use weight(1f) so each row splits its width evenly between the two.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        Tile(
            Modifier.weight(1f), "Marché", money(row.marche)
        )
        Tile(
            Modifier.weight(1f), "Facturé", money(row.billed), pct(row.billedPct)
        )
    }
    Spacer(Modifier.height(8.dp))
    // Labor cost vs material cost.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        Tile(
            Modifier.weight(1f), "Coût main-d'œuvre", money(row.laborCost)
        )
        Tile(
            Modifier.weight(1f), "Coût matériel", money(row.materialCost)
        )
    }
    Spacer(Modifier.height(8.dp))
    // Real cost and real margin.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        Tile(
            Modifier.weight(1f), "Coût réel", money(row.costReal)
        )
        Tile(
            Modifier.weight(1f), "Marge réelle", money(row.marginReal), pct(row.marginPct),
            tint = marginTint(row.marginPct)
        )
    }
    Spacer(Modifier.height(8.dp))
    // Hours done vs planned, and the hours drift.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Missing hours are shown as fmtHours(0.0), while the "prévu" subtitle is omitted when
        // plannedHours is null.
        Tile(
            Modifier.weight(1f), "Heures réalisées", fmtHours(row.hours ?: 0.0),
            row.plannedHours?.let { "prévu ${fmtHours(it)}" }
        )
        // A null drift shows an em dash, and only a drift above zero gets the danger tint; zero,
        // negative and null stay gray.
        Tile(
            Modifier.weight(1f), "Dérive des heures", signedHours(row.hoursDrift) ?: "—",
            tint = if ((row.hoursDrift ?: 0.0) > 0) KrmTheme.danger else KrmTheme.Gray.g900
        )
    }
    // Budget comparison, only when a budget or a drift is set.
    if (row.budget != null || row.drift != null) {
        // The spacer sits inside the condition so no gap is left when the budget row is hidden.
        Spacer(Modifier.height(8.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            Tile(
                Modifier.weight(1f), "Budget", money(row.budget)
            )
            Tile(
                Modifier.weight(1f), "Dérive du budget", money(row.drift),
                tint = if ((row.drift ?: 0.0) > 0) KrmTheme.danger else KrmTheme.Gray.g900
            )
        }
    }
    // The note and its spacer appear only for a material revenue strictly above zero, so both null
    // and 0.0 hide it.
    row.materialRevenue?.takeIf { it > 0 }?.let {
        Spacer(Modifier.height(6.dp))
        Text(
            "Dont revente de matériel : ${money(it)} (comptée dans la base de la marge %).",
            color = KrmTheme.Gray.g500,
            style = KrmTheme.font(11)
        )
    }
}
