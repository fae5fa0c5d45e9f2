/*
 * Maps a navigation destination to the expenses review screen, which gets only the controller
 * captured at construction.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.renmefen.mobile.ui.hr.ExpensesReviewScreen

/**
 * Instances are called like functions through the invoke operator, taking the animation scope and
 * back-stack entry.
 */
internal class ExpensesReviewComposable(private val nav: NavController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry) {
        ExpensesReviewScreen(nav)
    }
}
