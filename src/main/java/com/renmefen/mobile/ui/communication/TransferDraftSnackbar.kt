package com.renmefen.mobile.ui.communication

import androidx.compose.material3.SnackbarHostState

/** Notice after a forward has been saved as a draft. */
internal suspend fun transferDraftSnackbar(snackbar: SnackbarHostState) {
    // Suspends the calling coroutine until this snackbar is dismissed or times out.
    snackbar.showSnackbar("Transfert déposé en brouillon : à valider avant envoi.")
}
