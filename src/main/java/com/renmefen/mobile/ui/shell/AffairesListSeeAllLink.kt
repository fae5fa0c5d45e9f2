/*
 * Shows a "Voir tout" link that passes the affaires tab route to navigateTab.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavController

@Composable
internal fun AffairesListSeeAllLink(nav: NavController) {
    // Keyed on nav alone, so recompositions reuse one callback.
    val goAffaires = remember(nav) { { navigateTab(nav, "affaires") } as () -> Unit }
    AddLink("Voir tout", goAffaires)
}
