/*
 * Shows a "Voir tout" link that passes the customers tab route to navigateTab.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavController

@Composable
internal fun CustomersListSeeAllLink(nav: NavController) {
    // Kept across recompositions while nav stays the same.
    val goCustomers = remember(nav) { { navigateTab(nav, "customers") } as () -> Unit }
    AddLink("Voir tout", goCustomers)
}
