/*
 * Draws AppelOffreDetailScreen for a navigation entry. It hands the screen the controller and the
 * entry's "uuid" string argument.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.renmefen.mobile.ui.appelsoffres.AppelOffreDetailScreen

internal class AppelOffreDetailDestination(private val nav: NavController) :
    @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // When the arguments bundle or the "uuid" key is missing, an empty uuid is passed instead
        // of null.
        AppelOffreDetailScreen(nav, entry.arguments?.getString("uuid") ?: "")
    }
}
