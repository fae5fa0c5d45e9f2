/*
 * Reloads a folder listing after an annotation and then posts a status message, reusing the shared
 * browser loader and flash helpers with the caller's state holders.
 */
package com.renmefen.mobile.ui.ged

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.ListControls

import kotlinx.coroutines.CoroutineScope

// Annotation : recharge la liste puis affiche le flash de statut.
suspend fun annotateGedBrowse(
    repository: GedRepository,
    controls: ListControls,
    folderId: Long?,
    store: AuthStore,
    data: MutableState<GedBrowse?>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    query: MutableState<String>,
    type: MutableState<String?>,
    filePages: MutableState<Int>,
    restricted: MutableState<Boolean>,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
) {
    // Suspends until the loader returns, so the message below follows the refreshed listing; an
    // exception here skips it.
    gedBrowserLoad(repository, controls, folderId, store, data, loading, error, query, type, filePages, restricted)
    gedBrowserFlash(scope, snackbar, "Fichier annoté")
}
