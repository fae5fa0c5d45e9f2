/*
 * Moves a file to the trash by handing gedBrowserPerform the browser state, the snackbar, a
 * confirmation message and the action to run.
 */
package com.renmefen.mobile.ui.ged

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.ListControls

import kotlinx.coroutines.CoroutineScope

/** Corbeille via perform, avec message de confirmation. */
internal suspend fun trashAndNotify(
    repo: GedRepository?,
    f: GedFile,
    store: AuthStore,
    controls: ListControls,
    folderId: Long?,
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
    // The trailing lambda is the action itself. repo goes both to gedBrowserPerform and to
    // trashGedFile, which throws when it is null.
    gedBrowserPerform(
        store, repo, controls, folderId, data, loading, error, query, type, filePages, restricted,
        scope, snackbar, "Fichier mis à la corbeille",
    ) { trashGedFile(repo, f) }
}
