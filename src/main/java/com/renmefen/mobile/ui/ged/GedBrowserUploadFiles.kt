/*
 * Uploads pending files through gedBrowserPerform, setting the uploading flag around the call and
 * building the success text from the file count and the presence of a position.
 */
package com.renmefen.mobile.ui.ged

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.GeoFix
import com.renmefen.mobile.ui.components.ListControls

import kotlinx.coroutines.CoroutineScope

internal suspend fun gedBrowserUploadFiles(
    uploading: MutableState<Boolean>,
    repo: GedRepository?,
    folderId: Long?,
    store: AuthStore,
    controls: ListControls,
    data: MutableState<GedBrowse?>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    query: MutableState<String>,
    type: MutableState<String?>,
    filePages: MutableState<Int>,
    restricted: MutableState<Boolean>,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    files: List<PendingUpload>,
    geo: GeoFix?,
) {
    // Set before the call, so the flag reads true while the suspended call runs.
    uploading.value = true
    // For example, 3 files with geo give "3 fichier(s) ajouté(s) · 📍 position jointe", and with
    // null geo just "3 fichier(s) ajouté(s)".
    gedBrowserPerform(store, repo, controls, folderId, data, loading, error, query, type, filePages, restricted, scope, snackbar, "${files.size} fichier(s) ajouté(s)" + if (geo != null) " · 📍 position jointe" else "") {
        gedBrowserUpload(repo, files, folderId, geo)
    }
    // Cleared only once gedBrowserPerform returns.
    uploading.value = false
}
