package com.renmefen.mobile.ui.communication

import androidx.compose.material3.SnackbarHostState

/** Same wording as [draftReplySnackbar], shown from a second reply action. */
internal suspend fun draftReplyNotice(snackbar: SnackbarHostState) {
    // Keep this text identical to draftReplySnackbar so both actions read alike.
    snackbar.showSnackbar("Réponse déposée en brouillon : à valider avant envoi.")
}
