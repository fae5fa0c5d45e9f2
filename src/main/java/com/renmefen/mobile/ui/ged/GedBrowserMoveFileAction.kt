/*
 * Builds a suspend callback that moves one file to a chosen target folder id. It passes
 * gedBrowserPerform the shared list state, the success text and a deferred move call.
 */
package com.renmefen.mobile.ui.ged

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.ListControls

import kotlinx.coroutines.CoroutineScope

internal fun gedBrowserMoveFileAction(
    repo: GedRepository?, file: GedFile, store: AuthStore, controls: ListControls,
    folderId: Long?, data: MutableState<GedBrowse?>, loading: MutableState<Boolean>,
    error: MutableState<String?>, query: MutableState<String>, type: MutableState<String?>,
    filePages: MutableState<Int>, restricted: MutableState<Boolean>,
    scope: CoroutineScope, snackbar: SnackbarHostState,
): suspend (Long) -> Unit = { target ->
    gedBrowserPerform(
        store, repo, controls, folderId, data, loading, error, query, type,
        filePages, restricted, scope, snackbar, "Fichier déplacé",
        gedBrowserMoveAction(repo, file, target),
    )
}
