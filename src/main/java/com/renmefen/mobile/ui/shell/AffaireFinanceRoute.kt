/*
 * Extracts the "uuid" argument carried by the back-stack entry and forwards it with the nav
 * controller to the finance screen.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.renmefen.mobile.ui.affaires.AffaireFinanceScreen

// Suivi financier d'une affaire.
@Composable
internal fun AffaireFinanceRoute(nav: NavController, entry: NavBackStackEntry) {
    val arguments = entry.arguments
    // An absent bundle or key becomes an empty string.
    val uuid = arguments?.getString("uuid") ?: ""
    AffaireFinanceScreen(nav, uuid)
}
