/*
 * Draws GedTrashScreen with only the controller. The scope and entry given to invoke are unused.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.renmefen.mobile.ui.ged.GedTrashScreen

/**
 * Because the class implements the composable function type, an instance can be passed directly as
 * navigation content.
 */
internal class GedTrashDestination(private val nav: NavController) :
    @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        GedTrashScreen(nav)
    }
}
