/*
 * Suspend action that reloads the contract list through maintenanceContractsScreenLoad. It passes
 * the shared states so the loader updates them, and it sets and clears the refreshing flag around
 * that call.
 */
package com.renmefen.mobile.ui.maintenance

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore
import kotlinx.coroutines.CoroutineScope

// Refresh action: flags refreshing while the list is reloaded with the default page arguments.
private class RefreshContractsLoad(
    private val refreshing: MutableState<Boolean>,
    private val repo: MaintenanceRepository,
    private val wave2: Boolean,
    private val store: AuthStore,
    private val loadingMore: MutableState<Boolean>,
    private val items: MutableState<List<MaintContractDto>>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val status: MutableState<String>,
    private val sortKey: MutableState<String>,
    private val query: MutableState<String>,
    private val mine: MutableState<Boolean>,
    private val counts: MutableState<Map<String, Int>>,
    private val page: MutableState<Int>,
    private val lastPage: MutableState<Int>,
    private val sortOptions: MutableState<List<ListSortOption>>,
    private val appliedSort: MutableState<String>,
    private val listCan: MutableState<Map<String, Boolean>>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // This is set before the load starts, so anything observing refreshing sees it true while
        // the call is suspended.
        refreshing.value = true
        maintenanceContractsScreenLoad(repo,wave2,store,loadingMore,items,loading,error,status,sortKey,query,mine,counts,page,lastPage,sortOptions,appliedSort,listCan)
        // Cleared once the suspending load call returns.
        refreshing.value = false
    }
}
