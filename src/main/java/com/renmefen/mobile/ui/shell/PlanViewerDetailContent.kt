/*
 * Opens the plan viewer with a plan uuid and an element uuid, both read from the route arguments.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.renmefen.mobile.ui.maintenance.PlanViewerScreen

/** Visionneuse de plan avec l'élément reçu en argument (`elementUuid`). */
@Composable
internal fun PlanViewerDetailContent(scope: AnimatedContentScope, entry: NavBackStackEntry, nav: NavController) {
    val uuid = entry.arguments?.getString("uuid").orEmpty()
    // Unlike uuid, elementUuid stays nullable, so a missing argument reaches the viewer as null,
    // not as an empty string.
    val elementUuid = entry.arguments?.getString("elementUuid")
    PlanViewerScreen(nav, uuid, elementUuid)
}
