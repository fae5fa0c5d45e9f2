/*
 * Shows a snackbar message, suspending until the host dismisses it.
 */
package com.renmefen.mobile.ui.communication

import androidx.compose.material3.SnackbarHostState

private suspend fun showMailDraftMessage(snackbar: SnackbarHostState, msg: String) {
    snackbar.showSnackbar(msg)
}
