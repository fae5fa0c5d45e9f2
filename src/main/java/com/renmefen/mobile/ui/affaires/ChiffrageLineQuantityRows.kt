/*
 * Renders the quantity, cost, discount and sale-price rows of one costing line into the caller's
 * column. The choice of labels and extra rows depends on whether the line carries a discount.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.renmefen.mobile.ui.theme.KrmTheme

/** Quantité / coûts / prix de vente de la ligne (sans titre). */
@Composable
internal fun ColumnScope.ChiffrageLineQuantityRows(current: ChiffrageLine) {
    DetailRow("Quantité", fmtNum(current.quantity) + (current.unit?.let { " $it" } ?: ""))
    DetailRow("Coût unitaire", fmtMoney(current.costUnit))
    // A discount counts only when its amount is strictly positive. At zero, both discount rows
    // show a dash with no warning tint.
    val hasDisc = current.discAmt > 0.0
    DetailRow("Remise %", if (hasDisc) fmtPct(current.discPct) else "—", tint = if (hasDisc) KrmTheme.warning else null)
    DetailRow("Remise €", if (hasDisc) "− ${fmtMoney(current.discAmt)}" else "—", tint = if (hasDisc) KrmTheme.warning else null)
    // When discounted, the gross unit price and the pre-discount total are added, and the "net"
    // labels mark the discounted figures.
    if (hasDisc) DetailRow("Prix de vente unitaire brut", fmtMoney(current.sellUnit))
    DetailRow(if (hasDisc) "Prix de vente unitaire net" else "Prix de vente unitaire", fmtMoney(current.netUnit))
    DetailRow("Total déboursé", fmtMoney(current.totalCost))
    if (hasDisc) DetailRow("Total vente avant remise", fmtMoney(current.gross))
    DetailRow(if (hasDisc) "Total vente net" else "Total vente", fmtMoney(current.netSell), bold = true)
}
