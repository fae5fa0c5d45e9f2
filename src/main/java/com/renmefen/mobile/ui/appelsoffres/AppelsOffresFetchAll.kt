/*
 * Builds a suspend page loader for the tender export that reads the search, archived and "mine"
 * states only when each page is requested, so every call uses the user's current settings. The
 * caller loops on the returned Boolean to decide whether to ask for the next page number.
 */
package com.renmefen.mobile.ui.appelsoffres

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.ListControls

// Loads one page of 100 tenders for the export and tells whether more pages follow.
internal fun fetchAll(
    repository: AppelOffreRepository,
    status: String,
    store: AuthStore,
    lc: ListControls,
    queryState: MutableState<String>,
    archivedState: MutableState<Boolean>,
    mineState: MutableState<Boolean>
): suspend (Int) -> Pair<List<AoItem>, Boolean> {
    return { pageNumber: Int ->
        val result = repository.list(
            search = queryState.value.takeIf { it.isNotBlank() },
            status = status,
            page = pageNumber,
            perPage = 100,
            showArchived = archivedState.value,
            managerId = if (mineState.value) store.userId else null,
            extra = lc.params()
        )
        val items = result.items ?: emptyList()
        // When the server omits hasMore, the code compares lastPage with currentPage, each
        // defaulting to the requested page. For example, lastPage 3 and currentPage 2 give true,
        // while a response with no meta gives false and stops the caller's loop.
        val hasMore = result.meta?.hasMore
            ?: ((result.meta?.lastPage ?: pageNumber) > (result.meta?.currentPage ?: pageNumber))
        items to hasMore
    }
}
