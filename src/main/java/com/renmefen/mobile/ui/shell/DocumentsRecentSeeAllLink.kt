/*
 * Shows a "Voir tout" link for recent documents that passes the documents tab route to
 * navigateTab.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavController

@Composable
internal fun DocumentsRecentSeeAllLink(nav: NavController) {
    val goDocuments = remember(nav) { { navigateTab(nav, "documents") } as () -> Unit }
    AddLink("Voir tout", goDocuments)
}
