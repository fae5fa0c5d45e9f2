/*
 * Opens the detail of one expense, keyed by a numeric id rather than a uuid.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.renmefen.mobile.ui.expenses.ExpenseDetailScreen

/** Détail d'une dépense. */
@Composable
internal fun ExpenseDetailContent(scope: AnimatedContentScope, entry: NavBackStackEntry, nav: NavController) {
    // Bundle.getLong already returns 0 for a missing key, so the elvis fallback only applies when
    // arguments itself is null.
    val id = entry.arguments?.getLong("id") ?: 0L
    ExpenseDetailScreen(nav, id)
}
