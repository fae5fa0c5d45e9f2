/*
 * Draws TimesheetWeekScreen with the controller and the entry's "date" argument.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.renmefen.mobile.ui.timesheets.TimesheetWeekScreen

internal class TimesheetWeekDestination(private val nav: NavController) :
    @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Unlike the uuid destinations, no fallback is applied here, so a missing bundle or "date"
        // key passes null on to the screen.
        TimesheetWeekScreen(
            nav,
            entry.arguments?.getString("date"),
        )
    }
}
