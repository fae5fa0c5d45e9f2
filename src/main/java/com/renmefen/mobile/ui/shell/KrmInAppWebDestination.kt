package com.renmefen.mobile.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * Shows the page given in the "url" route argument inside the app.
 */
internal class KrmInAppWebDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing url argument, or missing arguments, becomes an empty string and is passed on
        // unchanged.
        val url = entry.arguments?.getString("url") ?: ""
        KrmInAppWebScreen(nav, url)
    }
}
