/*
 * Two entry points reload a folder listing through gedBrowserLoad with the same Compose state
 * holders. The internal one also tracks folder changes in lastFolder, resets file paging and waits
 * 350 ms before loading when a search query is set; the other forwards directly.
 */
package com.renmefen.mobile.ui.ged

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.ListControls
import kotlinx.coroutines.delay

suspend fun reloadGedBrowse(
    repository: GedRepository,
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
) = gedBrowserLoad(repository, controls, folderId, store, data, loading, error, query, type, filePages, restricted)

internal suspend fun gedBrowserReload(
    folderId: Long?,
    lastFolder: MutableState<Long?>,
    data: MutableState<GedBrowse?>,
    loading: MutableState<Boolean>,
    filePages: MutableState<Int>,
    query: MutableState<String>,
    repo: GedRepository?,
    controls: ListControls,
    store: AuthStore,
    error: MutableState<String?>,
    type: MutableState<String?>,
    restricted: MutableState<Boolean>,
) {
    // A new folder clears the old listing and raises loading first, so the previous folder's
    // entries are not shown meanwhile.
    if (lastFolder.value != folderId) {
        lastFolder.value = folderId
        data.value = null
        loading.value = true
    }
    // Paging restarts at one on every call.
    filePages.value = 1
    // Debounce while a search query is being typed
    if (query.value.isNotEmpty()) delay(350)
    gedBrowserLoad(repo, controls, folderId, store, data, loading, error, query, type, filePages, restricted)
}
