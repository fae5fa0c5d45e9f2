/*
 * Shows the outcome's display message in a snackbar, suspending until it is dismissed.
 */
package com.renmefen.mobile.ui.documents

import androidx.compose.material3.SnackbarHostState

internal suspend fun showOutcomeSnackbar(snackbar: SnackbarHostState, outcome: DocGroupSendOutcome) {
    snackbar.showSnackbar(outcome.displayMessage)
}
