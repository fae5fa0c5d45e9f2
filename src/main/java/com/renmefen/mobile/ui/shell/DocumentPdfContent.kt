/*
 * Opens the PDF viewer of one document, keyed by the uuid in the navigation arguments.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.renmefen.mobile.ui.documents.DocumentPdfScreen

/** Visionnage PDF d'un document. */
@Composable
internal fun DocumentPdfContent(scope: AnimatedContentScope, entry: NavBackStackEntry, nav: NavController) {
    val uuid = entry.arguments?.getString("uuid").orEmpty()
    // Leaves out the third argument, which the signed-PDF route sets to true.
    DocumentPdfScreen(nav, uuid)
}
