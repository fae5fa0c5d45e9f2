/*
 * Draws ConversationScreen for a back-stack entry, passing the controller and the entry's "uuid"
 * argument.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.renmefen.mobile.ui.messaging.ConversationScreen

internal class ConversationDestination(private val nav: NavController) :
    @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // When there is no bundle or no "uuid" key, the value falls back to an empty string, so
        // the parameter is never null.
        ConversationScreen(nav, entry.arguments?.getString("uuid") ?: "")
    }
}
