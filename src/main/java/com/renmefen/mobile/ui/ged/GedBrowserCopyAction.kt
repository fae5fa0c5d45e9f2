/*
 * Builds a suspend callback that copies one file into a target folder. It then calls
 * gedBrowserLoad with the captured list state and shows a snackbar.
 */
package com.renmefen.mobile.ui.ged

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.ListControls

import kotlinx.coroutines.CoroutineScope

internal fun gedBrowserCopyAction(
    repo: GedRepository?, file: GedFile, controls: ListControls, folderId: Long?,
    store: AuthStore, data: MutableState<GedBrowse?>,
    loading: MutableState<Boolean>, error: MutableState<String?>,
    query: MutableState<String>, type: MutableState<String?>,
    filePages: MutableState<Int>, restricted: MutableState<Boolean>,
    scope: CoroutineScope, snackbar: SnackbarHostState,
): suspend (Long) -> Unit = { target ->
    try {
        // If repo is null, this throws, and the catch below handles it like any other copy
        // failure.
        repo!!.copy(file.uuid, target)
        gedBrowserLoad(
            repo, controls, folderId, store, data, loading, error, query, type, filePages, restricted,
        )
        gedBrowserFlash(scope, snackbar, "Copie créée")
    } catch (e: Exception) {
        // Exceptions from copy, reload or flash all end up here, so a failed copy skips both the
        // reload and the snackbar.
        error.value = gedActionError(e) { store.errorText(it) }
    }
}
