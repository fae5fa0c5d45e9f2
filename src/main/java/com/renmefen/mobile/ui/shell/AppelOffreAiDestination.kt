/*
 * Navigation content that draws AppelOffreAiScreen using only the stored controller. The animation
 * scope and the back-stack entry that invoke receives are never read.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.renmefen.mobile.ui.appelsoffres.AppelOffreAiScreen

internal class AppelOffreAiDestination(private val nav: NavController) :
    @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        AppelOffreAiScreen(nav)
    }
}
