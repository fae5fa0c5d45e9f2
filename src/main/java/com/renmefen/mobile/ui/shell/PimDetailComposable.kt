/*
 * Renders the PIM detail screen for a navigation entry, passing its numeric "id" argument.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.renmefen.mobile.ui.pim.PimDetailScreen

internal class PimDetailComposable(private val nav: NavController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A null bundle falls back to 0L, and Bundle.getLong also returns 0 when the "id" key is
        // absent.
        PimDetailScreen(nav, entry.arguments?.getLong("id") ?: 0L)
    }
}
