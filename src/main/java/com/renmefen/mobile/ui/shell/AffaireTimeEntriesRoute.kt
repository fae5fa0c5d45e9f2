/*
 * Reads the "uuid" argument from the back-stack entry and hands it, with the controller, to the
 * time entries screen.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.renmefen.mobile.ui.affaires.AffaireTimeEntriesScreen

// Saisie d'heures d'une affaire.
@Composable
internal fun AffaireTimeEntriesRoute(nav: NavController, entry: NavBackStackEntry) {
    val arguments = entry.arguments
    // The value is an empty string whenever the bundle or key is missing.
    val uuid = arguments?.getString("uuid") ?: ""
    AffaireTimeEntriesScreen(nav, uuid)
}
