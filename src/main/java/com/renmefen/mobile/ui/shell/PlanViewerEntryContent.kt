/*
 * Opens the plan viewer from a plan uuid alone.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.renmefen.mobile.ui.maintenance.PlanViewerScreen

/** Visionneuse de plan, sans élément présélectionné. */
@Composable
internal fun PlanViewerEntryContent(scope: AnimatedContentScope, entry: NavBackStackEntry, nav: NavController) {
    val uuid = entry.arguments?.getString("uuid").orEmpty()
    // Passes no element uuid, unlike the detail route, which forwards one from its arguments.
    PlanViewerScreen(nav, uuid)
}
