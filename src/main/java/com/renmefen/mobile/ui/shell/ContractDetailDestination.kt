/*
 * Maps the contract detail navigation entry to its screen, passing along the route's uuid argument
 * and the nav controller.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.renmefen.mobile.ui.maintenance.ContractDetailScreen

@Composable
internal fun AnimatedContentScope.ContractDetailDestination(nav: NavController, entry: NavBackStackEntry) {
    // A missing arguments bundle or uuid becomes an empty string, never null.
    ContractDetailScreen(nav = nav, contractUuid = entry.arguments?.getString("uuid") ?: "")
}
