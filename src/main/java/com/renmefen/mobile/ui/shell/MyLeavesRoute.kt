/*
 * Renders the leaves screen with just the nav controller; this route reads no navigation
 * arguments.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.runtime.Composable
import androidx.navigation.NavController
import com.renmefen.mobile.ui.leaves.MyLeavesScreen

// Mes congés.
@Composable
internal fun MyLeavesRoute(nav: NavController) {
    MyLeavesScreen(nav)
}
