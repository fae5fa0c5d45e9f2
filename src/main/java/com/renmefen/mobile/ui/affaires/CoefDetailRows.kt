/*
 * Lists the applied coefficient in bold next to the rule coefficient. Source, unit cost and
 * cost-rate rows appear only when non-null.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.renmefen.mobile.ui.theme.KrmTheme

@Composable
internal fun ColumnScope.CoefDetailRows(c: LineCoefDetail) {
    DetailRow("Appliqué", fmtCoef(c.applied), bold = true)
    DetailRow("Règle", fmtCoef(c.coef))
    sourceLabel(c.source)?.let { DetailRow("Provenance de la règle", it) }
    c.costUnit?.let { DetailRow("Coût de revient unitaire", fmtMoney(it)) }
    c.costRate?.let { DetailRow("Taux de revient", fmtCoef(it)) }
    // The warning shows only when both coefficients exist and differ by more than 0.0005, so
    // 1.2500 against 1.2504 stays silent.
    if (c.applied != null && c.coef != null && kotlin.math.abs(c.applied - c.coef) > 0.0005) {
        Text("Le coefficient appliqué diffère de la règle (ligne ajustée ou protégée).", color = KrmTheme.warning, style = KrmTheme.font(12))
    }
}
