/*
 * Shows a "Voir tout" link that passes the map tab route to navigateTab.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavController

@Composable
internal fun FleetMapSeeAllLink(nav: NavController) {
    // Reused until nav changes.
    val goMap = remember(nav) { { navigateTab(nav, "map") } as () -> Unit }
    AddLink("Voir tout", goMap)
}
