package com.renmefen.mobile.ui.shell

import androidx.compose.runtime.Composable
import androidx.navigation.NavController

// Trailing action of the maintenance visits dashboard card (single "see all"
// link to the visits screen).
internal class MaintenanceVisitsHomeCardTrailing(
    private val nav: NavController,
) {
    @Composable
    operator fun invoke() {
        // Pushes the "maintenance/passages" route onto the back stack rather than switching tabs.
        AddLink("Voir tout", { nav.navigate("maintenance/passages") })
    }
}
