/*
 * Shares a file through the system share sheet. A snackbar announces the preparation, then
 * shareGedFileWithSystem does the work, and a false result gets a second snackbar. Thrown
 * exceptions go to the error state instead.
 */
package com.renmefen.mobile.ui.ged

import android.content.Context

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.renmefen.mobile.data.AuthStore

import kotlinx.coroutines.CoroutineScope

/** Partage un fichier via la feuille système. */
internal suspend fun shareGedFileAction(
    repo: GedRepository?,
    context: Context,
    f: GedFile,
    store: AuthStore,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    error: MutableState<String?>,
) {
    // With no repository the function returns at once, before the preparation message is shown.
    val r = repo ?: return
    gedBrowserFlash(scope, snackbar, "Préparation du fichier…")
    try {
        val ok = shareGedFileWithSystem(context, r, f)
        if (!ok) gedBrowserFlash(scope, snackbar, "Partage impossible pour ce fichier")
    } catch (e: Exception) {
        // A thrown failure is reported through the error state, while a false result only gets a
        // snackbar.
        error.value = store.errorText(e)
    }
}
