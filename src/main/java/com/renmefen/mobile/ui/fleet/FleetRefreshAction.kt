/*
 * Performs a refresh by raising the refreshing flag, reloading the fleet list through
 * loadFleetList with the same defaults as the initial load, and then lowering the flag.
 */
package com.renmefen.mobile.ui.fleet

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.ListControls
import kotlinx.coroutines.CoroutineScope

internal class FleetRefreshAction(
    private val refreshing: MutableState<Boolean>,
    private val repository: FleetRepository,
    private val controls: ListControls,
    private val store: AuthStore,
    private val loadingMore: MutableState<Boolean>,
    private val items: MutableState<List<VehicleItem>>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val query: MutableState<String>,
    private val listCan: MutableState<Map<String, Boolean>>,
    private val page: MutableState<Int>,
    private val hasMore: MutableState<Boolean>,
    private val total: MutableState<Int?>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // The flag is set before the call, so anything bound to refreshing shows for the whole
        // suspended load.
        refreshing.value = true
        loadFleetList(
            repository,
            controls,
            store,
            loadingMore,
            items,
            loading,
            error,
            query,
            listCan,
            page,
            hasMore,
            total,
        )
        // This line is reached only after loadFleetList returns, so the flag stays set while the
        // load is still running.
        refreshing.value = false
    }
}
