/*
 * Navigation content that draws ManagerInboxScreen with the stored controller. It reads no route
 * arguments, so the back-stack entry and animation scope go unused.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.renmefen.mobile.ui.timesheets.ManagerInboxScreen

internal class ManagerInboxDestination(private val nav: NavController) :
    @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        ManagerInboxScreen(nav)
    }
}
