/*
 * Opens the passages agenda; the route reads no arguments, so only the NavController is passed on.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.renmefen.mobile.ui.maintenance.PassagesAgendaScreen

/** Agenda des passages. */
@Composable
internal fun PassagesAgendaContent(scope: AnimatedContentScope, entry: NavBackStackEntry, nav: NavController) {
    PassagesAgendaScreen(nav)
}
