package com.renmefen.mobile.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/** Detail view of the review given in the "uuid" route argument. */
@Composable
internal fun AnimatedContentScope.JulesReviewDetailDestination(nav: NavHostController, entry: NavBackStackEntry) {
    // Missing arguments collapse to an empty uuid, so the screen always receives a non-null
    // string.
    JulesReviewDetailScreen(nav, entry.arguments?.getString("uuid") ?: "")
}
