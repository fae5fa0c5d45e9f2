/*
 * Rotates an image file by 90 degrees through the repository, then reloads the browser listing and
 * shows a snackbar message. Any exception from either step, including a null repository, lands in
 * the shared error state.
 */
package com.renmefen.mobile.ui.ged

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.ListControls

import kotlinx.coroutines.CoroutineScope

/** Pivot de 90° d'une image, puis rechargement. */
internal suspend fun rotateGedFileAndLoad(
    repo: GedRepository?,
    f: GedFile,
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
        // The reload runs only after the rotation returns, so the refreshed list sees the rotated
        // image.
        repo!!.rotate(f.uuid, 90)
        gedBrowserLoad(repo, controls, folderId, store, data, loading, error, query, type, filePages, restricted)
        // The message is posted only if both calls succeed, because any exception jumps to the
        // catch and skips it.
        gedBrowserFlash(scope, snackbar, "Image pivotée")
    } catch (e: Exception) {
        // gedActionError gets a lambda that passes its argument to store.errorText.
        error.value = gedActionError(e) { store.errorText(it) }
    }
}
