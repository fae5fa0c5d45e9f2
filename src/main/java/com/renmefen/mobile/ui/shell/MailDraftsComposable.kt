/*
 * Maps a navigation destination to the mail drafts screen, which gets only the controller captured
 * at construction.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.renmefen.mobile.ui.communication.MailDraftsScreen

/**
 * Instances are called like functions through the invoke operator, taking the animation scope and
 * back-stack entry.
 */
internal class MailDraftsComposable(private val nav: NavController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry) {
        MailDraftsScreen(nav)
    }
}
