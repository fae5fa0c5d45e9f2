package com.renmefen.mobile.ui.shell

import androidx.compose.runtime.Composable
import androidx.navigation.NavController

// Trailing action of the mail inbox dashboard card (single "see all" link).
internal class MailInboxHomeCardTrailing(
    private val nav: NavController,
) {
    @Composable
    operator fun invoke() {
        // Switches to the "communication" tab through navigateTab instead of pushing a route.
        AddLink("Voir tout", { navigateTab(nav, "communication") })
    }
}
