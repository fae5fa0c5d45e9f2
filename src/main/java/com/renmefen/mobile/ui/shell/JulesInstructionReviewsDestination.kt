package com.renmefen.mobile.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * Lists the reviews of the instruction given in the "uuid" route argument.
 */
@Composable
internal fun AnimatedContentScope.JulesInstructionReviewsDestination(nav: NavHostController, entry: NavBackStackEntry) {
    // A missing uuid argument, or missing arguments, is passed on as an empty string, never as
    // null.
    JulesInstructionReviewsScreen(
        nav,
        entry.arguments?.getString("uuid") ?: "",
    )
}
