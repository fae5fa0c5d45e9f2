/*
 * Reads the "uuid" navigation argument from the back-stack entry and renders the agenda screen
 * with it and the controller.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.renmefen.mobile.ui.affaires.AffaireAgendaScreen

// Agenda d'une affaire.
@Composable
internal fun AffaireAgendaRoute(nav: NavController, entry: NavBackStackEntry) {
    val arguments = entry.arguments
    // A null arguments bundle or a missing key gives an empty string.
    val uuid = arguments?.getString("uuid") ?: ""
    AffaireAgendaScreen(nav, uuid)
}
