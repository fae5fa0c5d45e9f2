/*
 * A click action that navigates to the route "tickets/<routeKey>" and does nothing when the
 * ticket's route key is empty.
 */
package com.renmefen.mobile.ui.tickets

import androidx.navigation.NavController

internal class TicketRouteAction(
    private val t: TicketItem,
    private val nav: NavController,
) : () -> Unit {
    override fun invoke() {
                            if (t.routeKey.isNotEmpty()) nav.navigate("tickets/${t.routeKey}")
                        }
}
