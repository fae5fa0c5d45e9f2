/*
 * Wraps a file rename in the shared gedBrowserPerform flow, which receives the browser state, the
 * success message and the rename as a trailing lambda.
 */
package com.renmefen.mobile.ui.ged

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.ListControls

import kotlinx.coroutines.CoroutineScope

/**
 * The lambda goes through renameGedFile, which forces a non-null repository; here the parameter is
 * already non-null, so that check cannot fail.
 */
suspend fun renameGedFileAction(
    name: String,
    repository: GedRepository,
    file: GedFile,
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
) = gedBrowserPerform(
    store, repository, controls, folderId, data, loading, error, query, type, filePages, restricted,
    scope, snackbar, "Fichier renommé",
) { renameGedFile(repository, file, name) }
