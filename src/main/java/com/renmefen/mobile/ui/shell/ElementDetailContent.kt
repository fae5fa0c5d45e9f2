/*
 * Opens the detail screen of one element, keyed by the uuid navigation argument.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.renmefen.mobile.ui.maintenance.ElementDetailScreen

/** Fiche d'un élément. */
@Composable
internal fun ElementDetailContent(scope: AnimatedContentScope, entry: NavBackStackEntry, nav: NavController) {
    // orEmpty turns a missing argument or a null bundle into an empty string.
    val uuid = entry.arguments?.getString("uuid").orEmpty()
    ElementDetailScreen(nav, uuid)
}
