/*
 * Renders the ledger screen for a navigation entry, converting its "code" argument through
 * ModuleRegistry before passing it on.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.renmefen.mobile.ui.accounting.LedgerScreen

internal class LedgerComposable(private val nav: NavController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The raw string is null when the bundle or key is missing, and it goes to
        // ModuleRegistry.dec without a fallback.
        LedgerScreen(nav, ModuleRegistry.dec(entry.arguments?.getString("code")))
    }
}
