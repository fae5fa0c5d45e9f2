/*
 * Loads the page after the current one and asks loadFleetList to append it to the existing items
 * rather than replace them. It reuses the same state holders as the other fleet loads.
 */
package com.renmefen.mobile.ui.fleet

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.ListControls
import kotlinx.coroutines.CoroutineScope

internal class FleetNextPageLoad(
    private val page: MutableState<Int>,
    private val repository: FleetRepository,
    private val controls: ListControls,
    private val store: AuthStore,
    private val loadingMore: MutableState<Boolean>,
    private val items: MutableState<List<VehicleItem>>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val query: MutableState<String>,
    private val listCan: MutableState<Map<String, Boolean>>,
    private val hasMore: MutableState<Boolean>,
    private val total: MutableState<Int?>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // The page state itself is not changed here: with page.value at 2, nextPage is 3.
        val nextPage = page.value + 1
        // Only nextPage and append are named, so the positional arguments before them must keep
        // loadFleetList's order.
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
            nextPage = nextPage,
            append = true,
        )
    }
}
