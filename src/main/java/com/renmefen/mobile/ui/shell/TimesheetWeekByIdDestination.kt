package com.renmefen.mobile.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.renmefen.mobile.ui.timesheets.TimesheetWeekByIdScreen

/** Timesheet week opened by its numeric "id" argument; a missing or invalid id falls back to 0. */
@Composable
internal fun AnimatedContentScope.TimesheetWeekByIdDestination(nav: NavController, e: NavBackStackEntry) {
    // The argument arrives as text and is parsed here, so "12x" or a number past Long.MAX_VALUE
    // also gives 0.
    TimesheetWeekByIdScreen(nav = nav, weekId = e.arguments?.getString("id")?.toLongOrNull() ?: 0L)
}
