package com.renmefen.mobile.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.renmefen.mobile.ui.timesheets.TimesheetReviewScreen

/** Timesheet review opened by its numeric "id" argument; a missing or invalid id falls back to 0. */
@Composable
internal fun AnimatedContentScope.TimesheetReviewDestination(nav: NavController, e: NavBackStackEntry) {
    // Signs are kept, so "-3" passes -3 through; only unparseable or out-of-range text becomes 0.
    TimesheetReviewScreen(nav = nav, weekId = e.arguments?.getString("id")?.toLongOrNull() ?: 0L)
}
