/*
 * Takes the "uuid" argument from the back-stack entry and passes it, with the nav controller, to
 * the tender screen.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.renmefen.mobile.ui.affaires.AffaireAoScreen

// Appels d'offres d'une affaire.
@Composable
internal fun AffaireAoRoute(nav: NavController, entry: NavBackStackEntry) {
    val arguments = entry.arguments
    // Falls back to an empty string when there are no arguments or no "uuid" key.
    val uuid = arguments?.getString("uuid") ?: ""
    AffaireAoScreen(nav, uuid)
}
