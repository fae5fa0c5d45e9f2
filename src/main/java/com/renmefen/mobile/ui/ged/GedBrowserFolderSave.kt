/*
 * Renames a folder and sets its access value by passing the browser's shared state holders, scope,
 * snackbar and the text "Dossier mis à jour" to gedBrowserPerform, with gedBrowserFolderUpdate as
 * the action to run.
 */
package com.renmefen.mobile.ui.ged

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.ListControls

import kotlinx.coroutines.CoroutineScope

/**
 * The lambda captures repo, f, name and access, while every other argument passes straight through
 * to gedBrowserPerform.
 */
internal suspend fun gedBrowserFolderSave(
    repo: GedRepository?,
    f: GedFolder,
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
    name: String,
    access: String,
) = gedBrowserPerform(store, repo, controls, folderId, data, loading, error, query, type, filePages, restricted, scope, snackbar, "Dossier mis à jour") {
    gedBrowserFolderUpdate(repo, f, name, access)
}
