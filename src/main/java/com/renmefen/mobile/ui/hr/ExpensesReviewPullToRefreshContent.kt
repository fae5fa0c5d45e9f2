/*
 * Renders the expense review list inside a pull-to-refresh box as one lazy column: one keyed row
 * per review, then at most one loading placeholder or one no-results row, and a trailing load-more
 * row. Every piece of state is a MutableState owned by the caller. This class only reads it to
 * choose rows and hands the same holders to the row and load-more composables, so their writes
 * recompose this list.
 */
package com.renmefen.mobile.ui.hr

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.ListControls

import kotlinx.coroutines.CoroutineScope

/**
 * The caller must create and remember all holders. There are two loading flags: loadingDelegate
 * covers the whole list and loadingMoreDelegate covers fetching a further page.
 */
private class ExpensesReviewPullToRefreshContent(
    private val nav: NavController,
    private val lc: ListControls,
    private val scope: CoroutineScope,
    private val repo: HrRepository,
    private val store: AuthStore,
    private val itemsDelegate: androidx.compose.runtime.MutableState<List<ExpenseReview>>,
    private val listCanDelegate: androidx.compose.runtime.MutableState<Map<String, Boolean>>,
    private val amountDelegate: androidx.compose.runtime.MutableState<String>,
    private val textDelegate: androidx.compose.runtime.MutableState<String>,
    private val dialogErrorDelegate: androidx.compose.runtime.MutableState<String?>,
    private val approvingDelegate: androidx.compose.runtime.MutableState<ExpenseReview?>,
    private val rejectingDelegate: androidx.compose.runtime.MutableState<ExpenseReview?>,
    private val loadingDelegate: androidx.compose.runtime.MutableState<Boolean>,
    private val errorDelegate: androidx.compose.runtime.MutableState<String?>,
    private val hasMoreDelegate: androidx.compose.runtime.MutableState<Boolean>,
    private val loadingMoreDelegate: androidx.compose.runtime.MutableState<Boolean>,
    private val pageDelegate: androidx.compose.runtime.MutableState<Int>,
    private val queryDelegate: androidx.compose.runtime.MutableState<String>,
    private val summaryDelegate: androidx.compose.runtime.MutableState<ExpenseReviewSummary?>,
) {
    @Composable
    operator fun invoke(pullToRefreshBox: BoxScope) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 24.dp),
        ) {
            // Reading the list once keeps the row count and the key lookups on the same snapshot
            // within this pass.
            val items = itemsDelegate.value
            // Keys are review ids, so a row keeps its place and state when the list shifts. The
            // lazy list rejects two reviews with the same id.
            items(
                items.size,
                key = { index -> items[index].id },
            ) { index ->
                ExpensesReviewItemContent(
                    items = items,
                    index = index,
                    nav = nav,
                    listCanDelegate = listCanDelegate,
                    amountDelegate = amountDelegate,
                    textDelegate = textDelegate,
                    dialogErrorDelegate = dialogErrorDelegate,
                    approvingDelegate = approvingDelegate,
                    rejectingDelegate = rejectingDelegate,
                )
            }
            // The placeholder appears only when nothing is shown yet; a refresh over existing
            // items shows no placeholder.
            if (loadingDelegate.value && itemsDelegate.value.isEmpty()) {
                item { emptyExpensesPlaceholder() }
            }
            // Requiring no error means an empty list with an error shows neither row. For example,
            // loading false, no items and error "x" leave the column empty.
            if (!loadingDelegate.value && itemsDelegate.value.isEmpty() && errorDelegate.value == null) {
                item { ExpensesReviewNoResults(lc = lc) }
            }
            // The load-more row needs at least one item, so an empty first page never offers
            // paging.
            if (hasMoreDelegate.value && itemsDelegate.value.isNotEmpty()) {
                item {
                    // The names swap here: the load-more row's own loadingDelegate is
                    // loadingMoreDelegate, and the list-wide flag goes in as listLoadingDelegate.
                    ExpensesReviewLoadMore(
                        scope = scope,
                        repo = repo,
                        lc = lc,
                        store = store,
                        loadingDelegate = loadingMoreDelegate,
                        pageDelegate = pageDelegate,
                        itemsDelegate = itemsDelegate,
                        listLoadingDelegate = loadingDelegate,
                        errorDelegate = errorDelegate,
                        queryDelegate = queryDelegate,
                        summaryDelegate = summaryDelegate,
                        listCanDelegate = listCanDelegate,
                        hasMoreDelegate = hasMoreDelegate,
                    )
                }
            }
        }
    }
}
