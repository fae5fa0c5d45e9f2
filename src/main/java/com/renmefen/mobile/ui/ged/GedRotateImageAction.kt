/*
 * Runs one image rotation through the browser's usual reload-then-confirm flow, turning any
 * failure into text in the shared error state.
 */
package com.renmefen.mobile.ui.ged

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.ListControls

import kotlinx.coroutines.CoroutineScope

/** Rotates an image file by -90°, reloads the listing and confirms with a snackbar. */
private suspend fun gedRotateImageAction(
    repo: GedRepository?,
    file: GedFile,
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
    try {
        // A null repo throws here; that exception is caught below, so it ends as an error message.
        val r = repo!!
        r.rotate(file.uuid, -90)
        // The reload starts only after rotate returns, so the new listing reflects the rotation.
        gedBrowserLoad(
            r, controls, folderId, store,
            data, loading, error, query, type, filePages, restricted,
        )
        // Reached only if both the rotation and the reload succeed; any throw skips the snackbar.
        gedBrowserFlash(scope, snackbar, "Image pivotée")
    } catch (e: Exception) {
        error.value = gedActionError(e) { store.errorText(it) }
    }
}
