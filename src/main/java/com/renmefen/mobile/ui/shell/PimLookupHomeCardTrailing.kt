package com.renmefen.mobile.ui.shell

import androidx.compose.runtime.Composable
import androidx.navigation.NavController

// Trailing action of the product lookup dashboard card: single link to the
// full PIM screen.
internal class PimLookupHomeCardTrailing(
    private val nav: NavController,
) {
    @Composable
    operator fun invoke() {
        // Pushes the "pim" route directly, unlike the tab-switching links.
        AddLink("Voir tout", { nav.navigate("pim") })
    }
}
