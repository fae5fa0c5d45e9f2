/*
 * Wraps loadMapList so that the refreshing flag is true while the load runs.
 */
package com.renmefen.mobile.ui.map

import androidx.compose.runtime.MutableState

import com.renmefen.mobile.data.AuthStore

suspend fun refreshMapList(
    refreshing: MutableState<Boolean>,
    repository: MapRepository,
    store: AuthStore,
    layers: MutableState<List<MapLayer>>,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
) {
    refreshing.value = true
    loadMapList(repository, store, layers, loading, error)
    // Reached only if loadMapList returns normally; an exception leaves refreshing true.
    refreshing.value = false
}
