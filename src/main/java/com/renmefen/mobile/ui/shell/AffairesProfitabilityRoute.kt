/*
 * Renders the profitability screen with only the nav controller; no back-stack arguments are read
 * here.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.runtime.Composable
import androidx.navigation.NavController
import com.renmefen.mobile.ui.affaires.AffairesProfitabilityScreen

// Rentabilité des affaires.
@Composable
internal fun AffairesProfitabilityRoute(nav: NavController) {
    AffairesProfitabilityScreen(nav)
}
