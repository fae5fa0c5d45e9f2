/*
 * Adapts AppCustomizeScreen to the navigation host's destination signature, so an instance can be
 * called like a composable lambda.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class AppCustomizeDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The scope and entry go unused here.
        AppCustomizeScreen(nav)
    }
}
