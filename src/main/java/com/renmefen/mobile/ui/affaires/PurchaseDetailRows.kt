/*
 * Always emits the catalogue row and the bold net purchase row. The discount rate and source rows
 * appear only when present.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

@Composable
internal fun ColumnScope.PurchaseDetailRows(p: LinePurchaseDetail) {
    DetailRow("Catalogue", fmtMoney(p.catalog))
    p.discountRate?.let { DetailRow("Remise", fmtPct(it)) }
    DetailRow("Net", fmtMoney(p.net), bold = true)
    sourceLabel(p.source)?.let { DetailRow("Provenance", it) }
}
