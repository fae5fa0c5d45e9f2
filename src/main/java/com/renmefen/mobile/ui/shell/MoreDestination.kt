/*
 * Holds the controller and the extra module list, passing both to MoreScreen on each call.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class MoreDestination(
    private val nav: NavHostController,
    private val moreModules: List<KrmModule>,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The list is fixed when this instance is built.
        MoreScreen(nav, moreModules)
    }
}
