package com.renmefen.mobile.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.renmefen.mobile.ui.maintenance.InspectionDetailScreen

@Composable
internal fun AnimatedContentScope.InspectionDetailDestination(nav: NavController, entry: NavBackStackEntry) {
    // Without a "uuid" argument the screen is given an empty string rather than null.
    InspectionDetailScreen(nav = nav, inspectionUuid = entry.arguments?.getString("uuid") ?: "")
}
