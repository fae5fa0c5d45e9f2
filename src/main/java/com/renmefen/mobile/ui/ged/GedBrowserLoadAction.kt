/*
 * Adapts gedBrowserLoad to a suspend (CoroutineScope) -> Unit shape by capturing the repository,
 * controls, folder id and state holders, so callers only supply a scope.
 */
package com.renmefen.mobile.ui.ged

import androidx.compose.runtime.MutableState

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.ListControls

import kotlinx.coroutines.CoroutineScope

internal fun gedBrowserLoadAction(
    repo: GedRepository?, controls: ListControls, folderId: Long?, store: AuthStore,
    data: MutableState<GedBrowse?>, loading: MutableState<Boolean>,
    error: MutableState<String?>, query: MutableState<String>,
    type: MutableState<String?>, filePages: MutableState<Int>,
    restricted: MutableState<Boolean>,
): suspend (CoroutineScope) -> Unit = {
    gedBrowserLoad(
        repo, controls, folderId, store, data, loading, error, query,
        type, filePages, restricted,
    )
}
