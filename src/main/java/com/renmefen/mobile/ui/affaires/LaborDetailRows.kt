/*
 * Shows the labor code and label, with optional source and hours rows.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

@Composable
internal fun ColumnScope.LaborDetailRows(d: ChiffrageLineDetail, current: ChiffrageLine) {
    // The detail's code wins over the line's code, and null parts are dropped before joining, so
    // with neither present the row reads "Aucun".
    val code = listOfNotNull(d.labor?.code ?: current.laborCode, d.labor?.label).joinToString(" — ")
    DetailRow("Code", code.ifBlank { "Aucun" })
    sourceLabel(d.labor?.source)?.let { DetailRow("Provenance", it) }
    current.laborHours?.let { DetailRow("Heures", "${fmtNum(it)} h") }
}
