package com.renmefen.mobile.ui.communication

import androidx.compose.material3.SnackbarHostState

/** Notice after a reply has been saved as a draft. */
internal suspend fun draftReplySnackbar(snackbar: SnackbarHostState) {
    // Suspends the calling coroutine until this snackbar is dismissed or times out.
    snackbar.showSnackbar("Réponse déposée en brouillon : à valider avant envoi.")
}
