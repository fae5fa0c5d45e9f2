/*
 * Gets the "uuid" argument from the back-stack entry and renders the team screen for it, sharing
 * the nav controller.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.renmefen.mobile.ui.affaires.AffaireTeamScreen

// Équipe d'une affaire.
@Composable
internal fun AffaireTeamRoute(nav: NavController, entry: NavBackStackEntry) {
    val arguments = entry.arguments
    // A missing bundle or "uuid" key yields an empty string.
    val uuid = arguments?.getString("uuid") ?: ""
    AffaireTeamScreen(nav, uuid)
}
