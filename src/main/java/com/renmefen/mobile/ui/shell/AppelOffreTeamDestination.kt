/*
 * Draws AppelOffreTeamScreen for a navigation entry, given the controller and the "uuid" string
 * from the entry's arguments.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.renmefen.mobile.ui.appelsoffres.AppelOffreTeamScreen

internal class AppelOffreTeamDestination(private val nav: NavController) :
    @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The elvis fallback means the screen always receives a non-null uuid, which is empty when
        // the argument is absent.
        AppelOffreTeamScreen(nav, entry.arguments?.getString("uuid") ?: "")
    }
}
