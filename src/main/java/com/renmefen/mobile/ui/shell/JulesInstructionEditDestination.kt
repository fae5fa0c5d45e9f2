package com.renmefen.mobile.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * Opens [JulesInstructionEditScreen] for the scope given in the "scope" route argument.
 */
@Composable
internal fun AnimatedContentScope.JulesInstructionEditDestination(nav: NavHostController, entry: NavBackStackEntry) {
    // Exactly one of scope and uuid is given here: uuid is always null, and scope is null if
    // the route lacks it.
    JulesInstructionEditScreen(
        nav,
        entry.arguments?.getString("scope"),
        null,
    )
}
