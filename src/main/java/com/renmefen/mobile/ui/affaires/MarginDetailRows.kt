/*
 * Shows a line's margin amount in bold, plus its rate when known.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.renmefen.mobile.ui.theme.KrmTheme

@Composable
internal fun ColumnScope.MarginDetailRows(m: LineMarginDetail) {
    // A null amount is treated as zero, so only a strictly negative amount gets the danger tint.
    DetailRow("Montant", fmtMoney(m.amount), bold = true, tint = if ((m.amount ?: 0.0) < 0) KrmTheme.danger else null)
    m.rate?.let { DetailRow("Taux", fmtPct(it)) }
}
