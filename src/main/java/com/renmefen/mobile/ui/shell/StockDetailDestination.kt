/*
 * Draws StockDetailScreen for a back-stack entry, forwarding the controller and the entry's "uuid"
 * argument.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.renmefen.mobile.ui.stock.StockDetailScreen

internal class StockDetailDestination(private val nav: NavController) :
    @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing arguments bundle or key becomes an empty uuid, so the screen never sees null.
        StockDetailScreen(nav, entry.arguments?.getString("uuid") ?: "")
    }
}
