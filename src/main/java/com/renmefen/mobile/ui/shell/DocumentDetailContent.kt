/*
 * Opens the detail screen of one document, taking its uuid from the navigation arguments.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.renmefen.mobile.ui.documents.DocumentDetailScreen

/** Détail d'un document. */
@Composable
internal fun DocumentDetailContent(scope: AnimatedContentScope, entry: NavBackStackEntry, nav: NavController) {
    // Without a uuid argument or an arguments bundle, the screen receives an empty string.
    val uuid = entry.arguments?.getString("uuid").orEmpty()
    DocumentDetailScreen(nav, uuid)
}
