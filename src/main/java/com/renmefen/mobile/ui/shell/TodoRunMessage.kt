/*
 * Shows a message in the given snackbar host, suspending until it is dismissed.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.material3.SnackbarHostState

private suspend fun showRunMessage(snackbar: SnackbarHostState, msg: String) {
    snackbar.showSnackbar(msg)
}
