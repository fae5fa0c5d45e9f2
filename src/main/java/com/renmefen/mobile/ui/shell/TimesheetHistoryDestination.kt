/*
 * Navigation content that draws TimesheetHistoryScreen using just the controller. It ignores the
 * animation scope and does not read any argument from the back-stack entry.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.renmefen.mobile.ui.timesheets.TimesheetHistoryScreen

internal class TimesheetHistoryDestination(private val nav: NavController) :
    @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        TimesheetHistoryScreen(nav)
    }
}
