/*
 * Renders the employee detail screen for a navigation entry, handing it the shared controller and
 * the entry's "uuid" argument.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.renmefen.mobile.ui.hr.EmployeeDetailScreen

internal class EmployeeDetailComposable(private val nav: NavController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing argument bundle or "uuid" key falls back to an empty string.
        EmployeeDetailScreen(nav, entry.arguments?.getString("uuid") ?: "")
    }
}
