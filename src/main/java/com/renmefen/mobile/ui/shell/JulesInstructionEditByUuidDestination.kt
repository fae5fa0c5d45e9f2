package com.renmefen.mobile.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * Opens [JulesInstructionEditScreen] for the rule given in the "uuid" route argument.
 */
@Composable
internal fun AnimatedContentScope.JulesInstructionEditByUuidDestination(nav: NavHostController, entry: NavBackStackEntry) {
    // Scope is always null on this route; a missing uuid argument arrives as null rather than
    // empty.
    JulesInstructionEditScreen(nav, null, entry.arguments?.getString("uuid"))
}
