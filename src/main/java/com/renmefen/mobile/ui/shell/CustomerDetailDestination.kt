/*
 * Draws CustomerDetailScreen for a navigation entry. It supplies the controller and the "uuid"
 * string read from the entry's arguments.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.renmefen.mobile.ui.customers.CustomerDetailScreen

internal class CustomerDetailDestination(private val nav: NavController) :
    @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // If the argument is absent, the screen receives an empty uuid rather than null.
        CustomerDetailScreen(nav, entry.arguments?.getString("uuid") ?: "")
    }
}
