/*
 * Maps the contract elements navigation entry to its screen, passing along the route's uuid
 * argument and the nav controller.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.renmefen.mobile.ui.maintenance.ContractElementsScreen

@Composable
internal fun AnimatedContentScope.ContractElementsDestination(nav: NavController, entry: NavBackStackEntry) {
    // A missing arguments bundle or uuid becomes an empty string, never null.
    ContractElementsScreen(nav = nav, contractUuid = entry.arguments?.getString("uuid") ?: "")
}
