/*
 * Shows the "Supprimer" confirmation button for a bulk delete. A tap closes the confirmation, then
 * starts gedBrowserBulkDelete in the given scope. The call receives every browser state holder so
 * it can update the listing, the selection, the loading flag and the error.
 */
package com.renmefen.mobile.ui.ged

import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.ListControls

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun GedBulkDeleteButton(
    scope: CoroutineScope,
    repo: GedRepository?,
    lc: ListControls,
    folderId: Long?,
    query: MutableState<String>,
    type: MutableState<String?>,
    store: AuthStore,
    snackbar: SnackbarHostState,
    confirmBulkDelete: MutableState<Boolean>,
    data: MutableState<GedBrowse?>,
    selFiles: MutableState<Set<String>>,
    selFolders: MutableState<Set<Long>>,
    multi: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    filePages: MutableState<Int>,
    restricted: MutableState<Boolean>
) {
    TextButton(
        onClick = remember(scope, repo, lc, folderId, query, type, store, snackbar) {
            {
                // Ferme la confirmation puis lance la suppression groupée
                confirmBulkDelete.value = false
                // launch returns at once, so the confirmation is already closed while the deletion
                // suspends.
                scope.launch {
                    gedBrowserBulkDelete(repo, data, selFiles, selFolders, multi, lc, folderId, store, loading, error, query, type, filePages, restricted, scope, snackbar)
                }
            }
        }
    ) {
        Text("Supprimer")
    }
}
