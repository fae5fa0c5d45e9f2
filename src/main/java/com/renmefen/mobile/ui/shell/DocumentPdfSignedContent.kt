/*
 * Opens the same document PDF viewer as the plain PDF route, with its third argument set to true.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.renmefen.mobile.ui.documents.DocumentPdfScreen

/** Visionnage du PDF signé. */
@Composable
internal fun DocumentPdfSignedContent(scope: AnimatedContentScope, entry: NavBackStackEntry, nav: NavController) {
    // An absent uuid becomes an empty string before it reaches the viewer.
    val uuid = entry.arguments?.getString("uuid").orEmpty()
    DocumentPdfScreen(nav, uuid, true)
}
