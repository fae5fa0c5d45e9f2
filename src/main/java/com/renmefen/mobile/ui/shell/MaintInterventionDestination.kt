/*
 * Maps the maintenance intervention navigation entry to its screen, passing along the route's uuid
 * argument and the nav controller.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.renmefen.mobile.ui.maintenance.MaintInterventionScreen

@Composable
internal fun AnimatedContentScope.MaintInterventionDestination(nav: NavController, entry: NavBackStackEntry) {
    // A missing arguments bundle or uuid becomes an empty string, never null.
    MaintInterventionScreen(nav = nav, uuid = entry.arguments?.getString("uuid") ?: "")
}
