/*
 * Builds a suspend refresh block with a CoroutineScope receiver. It marks the list as refreshing,
 * reloads it through loadAppelsOffres with all the shared list state, then clears the mark. The
 * block is returned rather than launched, so the caller decides where it runs.
 */
package com.renmefen.mobile.ui.appelsoffres

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.ListControls
import kotlinx.coroutines.CoroutineScope

internal fun AppelsOffresRefreshAction(
    refreshing: MutableState<Boolean>,
    repo: AppelOffreRepository,
    store: AuthStore,
    lc: ListControls,
    loadingMore: MutableState<Boolean>,
    items: MutableState<List<AoItem>>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    filter: MutableState<String>,
    query: MutableState<String>,
    archived: MutableState<Boolean>,
    mine: MutableState<Boolean>,
    listCan: MutableState<Map<String, Boolean>>,
    page: MutableState<Int>,
    hasMore: MutableState<Boolean>,
    total: MutableState<Int?>,
): suspend CoroutineScope.() -> Unit {
    return {
        // The refreshing flag is kept apart from loading. It is set before the reload, so it is
        // already true while loadAppelsOffres suspends.
        refreshing.value = true
        loadAppelsOffres(
            repo = repo,
            store = store,
            lc = lc,
            loadingMore = loadingMore,
            items = items,
            loading = loading,
            error = error,
            filter = filter,
            query = query,
            archived = archived,
            mine = mine,
            listCan = listCan,
            page = page,
            hasMore = hasMore,
            total = total,
        )
        refreshing.value = false
    }
}
