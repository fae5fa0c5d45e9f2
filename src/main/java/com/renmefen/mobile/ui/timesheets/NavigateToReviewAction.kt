/*
 * Navigates to the review route for one week, keyed by its id.
 */
package com.renmefen.mobile.ui.timesheets

import androidx.navigation.NavController

private fun navigateToReview(navController: NavController, week: TeamWeekDto) {
    navController.navigate("timesheets/review/${week.id}")
}
