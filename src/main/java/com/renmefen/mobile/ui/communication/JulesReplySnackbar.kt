package com.renmefen.mobile.ui.communication

import androidx.compose.material3.SnackbarHostState

/** Notice after Jules' reply has been placed in the proposed-reply field. */
internal suspend fun julesReplySnackbar(snackbar: SnackbarHostState) {
    // showSnackbar suspends until dismissed or timed out, so callers wait here.
    snackbar.showSnackbar("Réponse de Jules placée dans « Réponse proposée » — à relire avant l'envoi")
}
