/*
 * Toggles whether a folder is pinned as a home shortcut, keyed by "ged_folder" and the folder id
 * as a string, and reports the outcome in a snackbar.
 */
package com.renmefen.mobile.ui.ged

import androidx.compose.material3.SnackbarHostState

import com.renmefen.mobile.data.AuthStore

import kotlinx.coroutines.CoroutineScope

/** Bascule l'épinglage d'un dossier sur l'accueil. */
internal suspend fun toggleFolderShortcut(
    store: AuthStore,
    folder: GedFolder,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
) {
    try {
        // The returned flag is the state after the toggle, so true means the folder is now pinned.
        val nowPinned = store.toggleShortcut("ged_folder", folder.id.toString())
        gedBrowserFlash(scope, snackbar, if (nowPinned) "Épinglé sur l'accueil" else "Retiré de l'accueil")
    } catch (e: Exception) {
        // Errors also go to the snackbar, because no error state is passed in.
        gedBrowserFlash(scope, snackbar, store.errorText(e))
    }
}
