/*
 * Reacts to a Boolean change signal for the fleet list. When a true value arrives, it clears the
 * saved fleet_changed flag and reloads the list through loadFleetList, writing into the Compose
 * state holders it was built with. False values are ignored, so only a raised flag triggers a
 * reload.
 */
package com.renmefen.mobile.ui.fleet

import androidx.compose.runtime.MutableState
import androidx.lifecycle.SavedStateHandle
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.ListControls
import kotlinx.coroutines.flow.FlowCollector

internal class FleetChangedCollector(
    private val handle: SavedStateHandle,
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
) : FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        if (value) {
            // The flag is cleared before the suspended reload starts, so the handle no longer
            // reports a pending change while the load runs.
            handle["fleet_changed"] = false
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
        }
    }
}
