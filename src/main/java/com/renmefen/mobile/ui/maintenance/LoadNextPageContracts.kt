/*
 * Wraps a next-page request for the contract list as a suspend action. It hands the shared list
 * states, which it does not own, to maintenanceContractsScreenLoad, along with a computed page
 * number and a true flag. The CoroutineScope argument is never used.
 */
package com.renmefen.mobile.ui.maintenance

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore
import kotlinx.coroutines.CoroutineScope

// Loads the page after the current one and appends it to the list.
private class LoadNextPageContracts(
    private val page: MutableState<Int>,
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
    private val lastPage: MutableState<Int>,
    private val sortOptions: MutableState<List<ListSortOption>>,
    private val appliedSort: MutableState<String>,
    private val listCan: MutableState<Map<String, Boolean>>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The page is read from the shared state when the action runs, so a page value of 3 asks
        // for page 4. This action does not compare it with lastPage.
        val next = page.value + 1
        // The trailing page number and true are only passed on this path. The refresh action calls
        // the same loader without these two arguments.
        maintenanceContractsScreenLoad(repo,wave2,store,loadingMore,items,loading,
            error,status,sortKey,query,mine,counts,page,lastPage,sortOptions,appliedSort,listCan,next,true)
    }
}
