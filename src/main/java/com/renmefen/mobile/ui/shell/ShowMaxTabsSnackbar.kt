/*
 * Shows a snackbar saying the dock holds at most maxTabs modules, home included.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.material3.SnackbarHostState

internal suspend fun showMaxTabsSnackbar(
    snackbar: SnackbarHostState,
    maxTabs: Int,
) {
    snackbar.showSnackbar("Maximum $maxTabs modules dans le dock (Accueil compris).")
}
