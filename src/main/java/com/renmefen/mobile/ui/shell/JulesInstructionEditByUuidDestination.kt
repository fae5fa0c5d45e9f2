package com.renmefen.mobile.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * Opens [JulesInstructionEditScreen] for the rule given in the "uuid" route argument.
 */
internal class JulesInstructionEditByUuidDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Scope is always null on this route; a missing uuid argument arrives as null rather than
        // empty.
        JulesInstructionEditScreen(nav, null, entry.arguments?.getString("uuid"))
    }
}
