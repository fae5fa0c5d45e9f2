/*
 * Shows AffaireChiffrageScreen for a back-stack entry. It passes the controller, the entry's
 * "uuid" argument and the fixed string "appels_offres".
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.renmefen.mobile.ui.affaires.AffaireChiffrageScreen

internal class AffaireChiffrageDestination(private val nav: NavController) :
    @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // If there is no arguments bundle or no "uuid" key, the screen gets an empty uuid, never
        // null.
        AffaireChiffrageScreen(nav, entry.arguments?.getString("uuid") ?: "", "appels_offres")
    }
}
