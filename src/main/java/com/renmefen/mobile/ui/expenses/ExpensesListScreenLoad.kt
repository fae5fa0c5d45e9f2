/*
 * Suspends while loadExpenses runs, handing it the repository, list controls, auth store and each
 * MutableState holder, so results show up in the caller's state objects.
 */
package com.renmefen.mobile.ui.expenses

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.ListControls

internal suspend fun startExpensesLoad(
    repository: ExpenseRepository,
    controls: ListControls,
    store: AuthStore,
    loadingMore: MutableState<Boolean>,
    items: MutableState<List<ExpenseItem>>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    status: MutableState<String>,
    listCan: MutableState<Map<String, Boolean>>,
    page: MutableState<Int>,
    lastPage: MutableState<Int>,
    total: MutableState<Int?>,
    noEmployee: MutableState<Boolean>
) {
    // Arguments go by position, and several share a type, such as the Boolean and Int holders, so
    // keep this order in step with loadExpenses' parameter list.
    loadExpenses(
        repository,
        controls,
        store,
        loadingMore,
        items,
        loading,
        error,
        status,
        listCan,
        page,
        lastPage,
        total,
        noEmployee
    )
}
