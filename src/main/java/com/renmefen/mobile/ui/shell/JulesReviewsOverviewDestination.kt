/*
 * Extension composable that sends the reviews overview destination to its screen.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

@Composable
internal fun AnimatedContentScope.JulesReviewsOverviewDestination(nav: NavHostController, entry: NavBackStackEntry) {
    // No route arguments are read; only the controller is passed on.
    JulesReviewsOverviewScreen(nav)
}
