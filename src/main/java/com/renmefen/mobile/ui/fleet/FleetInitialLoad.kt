/*
 * Runs the first fleet list load by handing the shared Compose state holders to loadFleetList,
 * leaving its nextPage and append settings at their defaults.
 */
package com.renmefen.mobile.ui.fleet

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.ListControls
import kotlinx.coroutines.CoroutineScope

internal class FleetInitialLoad(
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
        // Arguments are passed by position, so their order must follow loadFleetList's parameters.
        // Swapping loading and loadingMore, which are both MutableState<Boolean>, would still
        // compile.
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
