/*
 * Pulls the "uuid" argument from the back-stack entry and shows the announcement detail screen for
 * that identifier.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.renmefen.mobile.ui.announcements.AnnouncementDetailScreen

// Détail d'une annonce.
@Composable
internal fun AnnouncementDetailRoute(nav: NavController, entry: NavBackStackEntry) {
    val arguments = entry.arguments
    // Without a bundle or "uuid" key, the value is an empty string.
    val uuid = arguments?.getString("uuid") ?: ""
    AnnouncementDetailScreen(nav, uuid)
}
