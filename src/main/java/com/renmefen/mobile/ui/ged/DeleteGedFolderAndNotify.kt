/*
 * Wraps a folder deletion for the document browser. It hands the browser's state holders,
 * coroutine scope and snackbar unchanged to gedBrowserPerform, together with a fixed French
 * message and the delete call.
 */
package com.renmefen.mobile.ui.ged

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.ListControls
import kotlinx.coroutines.CoroutineScope

// Deletes the folder through the shared browse action, then shows the confirmation message.
internal suspend fun deleteGedFolder(
    repository: GedRepository,
    folder: GedFolder,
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
    snackbar: SnackbarHostState
) {
    // The delete is passed as a lambda rather than called here, so gedBrowserPerform decides when
    // it runs. Only folder.id is read from folder, while the separate folderId argument is
    // forwarded as its own value.
    gedBrowserPerform(
        store,
        repository,
        controls,
        folderId,
        data,
        loading,
        error,
        query,
        type,
        filePages,
        restricted,
        scope,
        snackbar,
        "Dossier supprimé",
        { repository.deleteFolder(folder.id) }
    )
}
