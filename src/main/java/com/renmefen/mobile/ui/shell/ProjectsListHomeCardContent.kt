/*
 * Renders the projects home card's "Voir tout" link, which switches to the projects tab.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavController

@Composable
internal fun ProjectsListHomeCardContent(nav: NavController) {
    // Keyed on nav, so the click lambda is rebuilt only when the NavController changes.
    val onClick = remember(nav) { { navigateTab(nav, "projects") } }
    AddLink("Voir tout", onClick)
}
