/*
 * Opens the inspection schedules screen for the uuid taken from the navigation arguments.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.renmefen.mobile.ui.maintenance.InspectionSchedulesScreen

/** Planning des inspections. */
@Composable
internal fun InspectionSchedulesContent(scope: AnimatedContentScope, entry: NavBackStackEntry, nav: NavController) {
    // A missing uuid yields an empty string, so the screen never receives null.
    val uuid = entry.arguments?.getString("uuid").orEmpty()
    InspectionSchedulesScreen(nav, uuid)
}
