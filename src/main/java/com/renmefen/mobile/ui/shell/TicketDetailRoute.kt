/*
 * Reads the "id" argument, not "uuid", from the back-stack entry and passes it to the ticket
 * detail screen.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.renmefen.mobile.ui.tickets.TicketDetailScreen

@Composable
internal fun TicketDetailRoute(nav: NavController, entry: NavBackStackEntry) {
    val arguments = entry.arguments
    // Empty string when the key or bundle is absent.
    val id = arguments?.getString("id") ?: ""
    TicketDetailScreen(nav, id)
}
