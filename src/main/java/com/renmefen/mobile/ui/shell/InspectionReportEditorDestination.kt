/*
 * Maps the inspection report editor navigation entry to its screen, passing the route's uuid as
 * the schedule identifier.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.renmefen.mobile.ui.maintenance.InspectionReportEditorScreen

@Composable
internal fun AnimatedContentScope.InspectionReportEditorDestination(nav: NavController, entry: NavBackStackEntry) {
    // A missing arguments bundle or uuid becomes an empty string, never null.
    InspectionReportEditorScreen(nav = nav, scheduleUuid = entry.arguments?.getString("uuid") ?: "")
}
