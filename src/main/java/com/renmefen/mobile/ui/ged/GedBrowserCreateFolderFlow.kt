/*
 * Builds a suspend callback that takes a folder name and access value. It hands gedBrowserPerform
 * the shared list state, the success text and a deferred createFolder call.
 */
package com.renmefen.mobile.ui.ged

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.ListControls

import kotlinx.coroutines.CoroutineScope

internal fun gedBrowserCreateFolderFlow(
    repo: GedRepository?, folderId: Long?, store: AuthStore, controls: ListControls,
    data: MutableState<GedBrowse?>, loading: MutableState<Boolean>,
    error: MutableState<String?>, query: MutableState<String>,
    type: MutableState<String?>, filePages: MutableState<Int>,
    restricted: MutableState<Boolean>, scope: CoroutineScope,
    snackbar: SnackbarHostState,
): suspend (String, String) -> Unit = { name, access ->
    gedBrowserPerform(
        store, repo, controls, folderId, data, loading, error, query, type,
        filePages, restricted, scope, snackbar, "Dossier créé",
        gedBrowserCreateFolderAction(repo, name, folderId, access),
    )
}
