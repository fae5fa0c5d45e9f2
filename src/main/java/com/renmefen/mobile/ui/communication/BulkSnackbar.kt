/*
 * Shows a snackbar counting the e-mails affected by a bulk action, with wording chosen by the
 * action key.
 */
package com.renmefen.mobile.ui.communication

import androidx.compose.material3.SnackbarHostState

internal suspend fun showBulkSnackbar(snackbar: SnackbarHostState, action: String, n: Int) {
    // Any unrecognised key gets the "classé(s)" wording. For example, action "ai" with n=3 shows
    // "3 e-mail(s) analysé(s) par l'IA".
    val suffix = when (action) {
        "read" -> " e-mail(s) marqué(s) lu(s)"
        "unread" -> " e-mail(s) marqué(s) non lu(s)"
        "ai" -> " e-mail(s) analysé(s) par l'IA"
        else -> " e-mail(s) classé(s)"
    }
    snackbar.showSnackbar("$n$suffix")
}
