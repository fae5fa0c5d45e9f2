/*
 * Counts the weeks whose status is exactly "rejected" and passes that count, with the full list,
 * to HomeWeeksCard inside a clickable card that leads to the timesheets tab.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.data.HomeWeekToSubmit
import com.renmefen.mobile.ui.components.KrmCard

/** Carte des semaines rejetées ; clic → onglet timesheets. */
@Composable
internal fun LazyGridItemScope.RejectedWeeksItem(
    weeks: List<HomeWeekToSubmit>,
    nav: NavController
) {
    // The match is exact and case-sensitive, and an empty list gives 0.
    val rejected = weeks.count { it.status == "rejected" }
    KrmCard(
        padding = 0.dp,
        onClick = { navigateTab(nav, "timesheets") }
    ) {
        HomeWeeksCard(rejected, weeks, nav)
    }
}
