package com.renmefen.mobile.ui.shell

import androidx.compose.runtime.Composable
import androidx.navigation.NavController

// Trailing action of the maintenance contracts dashboard card (single "see all" link).
internal class MaintenanceContractsHomeCardTrailing(
    private val nav: NavController,
) {
    @Composable
    operator fun invoke() {
        // Targets the same "maintenance" tab as the interventions card's link.
        AddLink("Voir tout", { navigateTab(nav, "maintenance") })
    }
}
