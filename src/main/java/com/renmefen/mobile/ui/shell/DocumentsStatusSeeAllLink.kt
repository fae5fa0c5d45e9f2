/*
 * Shows a "Voir tout" link for document statuses that also leads to the documents tab through
 * navigateTab.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavController

@Composable
internal fun DocumentsStatusSeeAllLink(nav: NavController) {
    val goDocuments = remember(nav) { { navigateTab(nav, "documents") } as () -> Unit }
    AddLink("Voir tout", goDocuments)
}
