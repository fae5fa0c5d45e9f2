/*
 * Loads pages of expenses into Compose state holders that the caller owns and passes in, and wires
 * two UI callbacks to that state. onQuickCreated closes the quick-create form and reloads page one
 * in a new coroutine, while onDetailSelected closes the new-expense dialog and opens the detail
 * route. The loader sets its loading flags before the request and clears both afterwards.
 */
package com.renmefen.mobile.ui.expenses

import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.renmefen.mobile.data.ApiCacheBypass
import com.renmefen.mobile.data.ApiException
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.ListControls
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Fetches one page of the user's expenses into the screen state. With [append] the page is
// added to the current items (deduplicated by id); otherwise it replaces them and refreshes
// the list controls and permissions.
internal suspend fun loadExpenses(
    repo: ExpenseRepository?,
    lc: ListControls,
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
    noEmployee: MutableState<Boolean>,
    pageToLoad: Int = 1,
    append: Boolean = false,
) {
    if (repo == null) return
    // The full spinner shows only when the list is empty, so refreshing 20 visible items keeps
    // them on screen.
    if (append) loadingMore.value = true else loading.value = items.value.isEmpty()
    error.value = null
    try {
        // An empty status means no filter and is sent as null.
        val st = status.value.takeIf { it.isNotEmpty() }
        val r = repo.mine(status = st, page = pageToLoad, extra = lc.params())
        val newItems = r.items ?: emptyList()
        if (!append) lc.absorb(r.facets, r.sortOptions, r.meta, r.summary)
        if (!append) { listCan.value = r.can.orEmpty(); ExpensesCanMemo.put(r.can) }
        // distinctBy keeps the first copy, so existing items win: 20 held plus 20 fetched with 2
        // overlapping gives 38.
        val merged = if (append) {
            (items.value + newItems).distinctBy { it.id }
        } else newItems
        items.value = merged
        // Without meta, the requested page counts as both current and last, so no further page is
        // offered.
        page.value = r.meta?.currentPage ?: pageToLoad
        lastPage.value = r.meta?.lastPage ?: pageToLoad
        total.value = r.meta?.total
        noEmployee.value = false
    } catch (e: Exception) {
        // NO_EMPLOYEE empties the list instead of showing an error; other failures keep the
        // current items.
        if (e is ApiException && e.code == "NO_EMPLOYEE") { noEmployee.value = true; items.value = emptyList() } else error.value = store.errorText(e)
    }
    loading.value = false
    loadingMore.value = false
}

private fun onQuickCreated(
    scope: CoroutineScope,
    showQuick: MutableState<Boolean>,
    repo: ExpenseRepository?,
    lc: ListControls,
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
    noEmployee: MutableState<Boolean>,
    @Suppress("UNUSED_PARAMETER") createdDetail: ExpenseDetail,
) {
    showQuick.value = false
    // Uses the default page 1 without append, so the list is replaced; the created detail is
    // ignored and appears only through this reload.
    scope.launch(ApiCacheBypass) { loadExpenses(repo, lc, store, loadingMore, items, loading, error, status, listCan, page, lastPage, total, noEmployee) }
}

/**
 * The detail route is built from the selected expense's id.
 */
private fun onDetailSelected(nav: NavController, showNew: MutableState<Boolean>, d: ExpenseDetail) {
    showNew.value = false
    nav.navigate("expenses/${d.id}")
}
