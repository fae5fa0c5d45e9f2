package com.renmefen.mobile.ui.ged

import androidx.compose.runtime.MutableState

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.ListControls

/**
 * Passes every argument to gedBrowserLoad in the same order and returns its result. The states go
 * in as holders, not as current values.
 */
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
