/*
 * Fills the shared archives screen with a title, an API path, an item label and a route builder
 * for archived contracts.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.renmefen.mobile.ui.components.ArchivesScreen

/** Archives des contrats ; chaque entrée ouvre sa fiche contrat. */
@Composable
internal fun ArchivesContractsContent(scope: AnimatedContentScope, entry: NavBackStackEntry, nav: NavController) {
    // The lambda maps an item key to a route: a key of 42 gives maintenance/contract/42.
    ArchivesScreen(
        nav, "Contrats archivés", "api/v1/mobile/maintenance/contracts", "Contrat",
        { "maintenance/contract/$it" },
    )
}
