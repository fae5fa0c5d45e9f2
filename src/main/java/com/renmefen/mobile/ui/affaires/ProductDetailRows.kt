/*
 * Adds reference, designation and installation-time rows for a product, each only when its value
 * is non-null.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

@Composable
internal fun ColumnScope.ProductDetailRows(p: LineProductDetail) {
    p.sku?.let { DetailRow("Référence", it) }
    p.name?.let { DetailRow("Désignation", it) }
    p.poseHours?.let { DetailRow("Temps de pose", "${fmtNum(it)} h") }
}
