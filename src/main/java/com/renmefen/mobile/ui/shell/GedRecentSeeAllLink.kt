/*
 * Shows a "Voir tout" link that passes the ged tab route to navigateTab.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavController

@Composable
internal fun GedRecentSeeAllLink(nav: NavController) {
    // Reused until nav changes.
    val goGed = remember(nav) { { navigateTab(nav, "ged") } as () -> Unit }
    AddLink("Voir tout", goGed)
}
