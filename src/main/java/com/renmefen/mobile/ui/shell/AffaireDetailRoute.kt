/*
 * Resolves the "uuid" route argument from the back-stack entry and opens the detail screen for
 * that identifier.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.renmefen.mobile.ui.affaires.AffaireDetailScreen

// Détail d'une affaire.
@Composable
internal fun AffaireDetailRoute(nav: NavController, entry: NavBackStackEntry) {
    val arguments = entry.arguments
    // Either null step, the bundle or the key, ends in an empty string.
    val uuid = arguments?.getString("uuid") ?: ""
    AffaireDetailScreen(nav, uuid)
}
