/*
 * Draws GedBrowserScreen from the controller and the entry's "id" and "name" arguments.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.renmefen.mobile.ui.ged.GedBrowserScreen

internal class GedBrowserDestination(private val nav: NavController) :
    @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        GedBrowserScreen(
            nav,
            entry.arguments?.getLong("id"),
            ModuleRegistry.dec(entry.arguments?.getString("name")),
        )
    }
}
