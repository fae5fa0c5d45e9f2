/*
 * Runs a full leave reload between setting and clearing the refreshing flag.
 */
package com.renmefen.mobile.ui.leaves

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore

/** Refresh: mark refreshing, re-load the leave page, then clear refreshing. */
internal suspend fun refreshLeaves(
    refreshing: MutableState<Boolean>,
    repo: LeaveRepository,
    store: AuthStore,
    items: MutableState<List<LeaveItem>>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    data: MutableState<LeavesPage?>,
    noEmployee: MutableState<Boolean>,
    page: MutableState<Int>,
) {
    refreshing.value = true
    // loadLeaves receives all of the page state, and this function itself changes only the
    // refreshing flag.
    loadLeaves(repo, store, items, loading, error, data, noEmployee, page)
    refreshing.value = false
}
