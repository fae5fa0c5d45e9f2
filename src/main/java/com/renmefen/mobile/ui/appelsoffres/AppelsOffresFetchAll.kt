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
    // States are read when each page is requested, so later filter changes apply to subsequent
    // pages.
    return { pageNumber: Int ->
        val result = repository.list(
            query = queryState.value.takeIf { it.isNotBlank() },
            statusLabel = status,
            page = pageNumber,
            size = 100,
            archived = archivedState.value,
            userId = if (mineState.value) store.userId else null,
            extraParams = lc.params()
        )
        val items = result.items ?: emptyList()
        // With no meta both sides equal pageNumber, so hasMore is false and fetching stops.
        val hasMore = result.meta?.hasMore
            ?: ((result.meta?.lastPage ?: pageNumber) > (result.meta?.currentPage ?: pageNumber))
        items to hasMore
    }
}
