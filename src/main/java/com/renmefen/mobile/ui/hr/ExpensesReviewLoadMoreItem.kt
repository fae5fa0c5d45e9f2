/*
 * Holds the expense review screen's shared state holders and, when invoked inside a lazy list,
 * draws the footer that asks for the next page. Clicking the button launches a coroutine on the
 * given scope that calls expensesReviewLoad with the page after the current one and append set to
 * true. Every state holder is passed along with that call. Which control is drawn depends only on
 * loadingMore, so the footer follows whatever value that flag holds.
 */
package com.renmefen.mobile.ui.hr

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.components.KrmSecondaryButton
import com.renmefen.mobile.ui.components.ListControls
import com.renmefen.mobile.ui.theme.KrmTheme

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Footer item of the expense review list: shows a spinner while more items load, otherwise a "load more" button.
class ExpensesReviewLoadMoreItem(
    private val scope: CoroutineScope,
    private val repo: HrRepository,
    private val controls: ListControls,
    private val store: AuthStore,
    private val loadingMore: MutableState<Boolean>,
    private val page: MutableState<Int>,
    private val items: MutableState<List<ExpenseReview>>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val query: MutableState<String>,
    private val summary: MutableState<ExpenseReviewSummary>,
    private val listCan: MutableState<Map<String, Boolean>>,
    private val hasMore: MutableState<Boolean>,
) {
    /**
     * The invoke operator lets a list call this instance directly as a composable item.
     */
    @Composable
operator fun invoke(lazyItemScope: LazyItemScope) {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .padding(KrmTheme.spacing),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Reading loadingMore.value during composition subscribes the footer to it, so
                    // it recomposes when the flag changes.
                    if (loadingMore.value) {
                        KrmLoading()
                    } else {
                        // The click lambda is remembered only against scope, repo, controls and
                        // store. The state holders need no keys because the lambda reads their
                        // current values at click time.
                        KrmSecondaryButton(
                            "Charger plus",
                            onClick = remember(scope, repo, controls, store) {
                                {
                                    // The load is launched in the caller's scope, so onClick
                                    // returns at once.
                                    scope.launch {
                                        // The page is read when the coroutine runs, so with page
                                        // at 2 this requests page 3.
                                        val i = page.value + 1
                                        expensesReviewLoad(
                                            repo,
                                            controls,
                                            store,
                                            loadingMore,
                                            items,
                                            loading,
                                            error,
                                            query,
                                            summary,
                                            listCan,
                                            page,
                                            hasMore,
                                            i,
                                            append = true
                                        )
                                    }
                                }
                            }
                        )
                    }
                }}
}
