/*
 * Renders the review list of expense reports, with search, sort, facet filters, a summary line,
 * pull-to-refresh and page-by-page loading. The class owns no state of its own: every MutableState
 * is handed in by its caller, read here to draw the screen and written back from callbacks. A
 * refresh runs expensesReviewRefresh in the supplied scope under ApiCacheBypass, and further pages
 * come from expensesLoadMore, which the list's last item triggers. Tapping approve or reject on a
 * card only records the target expense and clears the matching dialog inputs, so the dialogs are
 * driven by whoever watches approving and rejecting.
 */
package com.renmefen.mobile.ui.hr

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.renmefen.mobile.data.ApiCacheBypass
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmEmptyState
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmFacetBar
import com.renmefen.mobile.ui.components.KrmSearchBar
import com.renmefen.mobile.ui.components.KrmSortMenuButton
import com.renmefen.mobile.ui.components.ListControls
import com.renmefen.mobile.ui.components.krmListColumns
import com.renmefen.mobile.ui.expenses.expenseFmtMoney
import com.renmefen.mobile.ui.expenses.expenseStatusLabel
import com.renmefen.mobile.ui.theme.KrmTheme

import kotlinx.coroutines.launch

/**
 * Implements the composable function type taking PaddingValues, so an instance can be passed
 * wherever a scaffold expects its content lambda. Each field is a state holder or service shared
 * with the caller.
 */
@OptIn(ExperimentalMaterial3Api::class)
private class ExpensesReviewContent(
  private val controls: ListControls,
  private val scope: kotlinx.coroutines.CoroutineScope,
  private val repo: HrRepository,
  private val store: AuthStore,
  private val query: androidx.compose.runtime.MutableState<String>,
  private val summary: androidx.compose.runtime.MutableState<ExpenseReviewSummary?>,
  private val error: androidx.compose.runtime.MutableState<String?>,
  private val refreshing: androidx.compose.runtime.MutableState<Boolean>,
  private val loadingMore: androidx.compose.runtime.MutableState<Boolean>,
  private val items: androidx.compose.runtime.MutableState<List<ExpenseReview>>,
  private val loading: androidx.compose.runtime.MutableState<Boolean>,
  private val listCan: androidx.compose.runtime.MutableState<Map<String, Boolean>>,
  private val page: androidx.compose.runtime.MutableState<Int>,
  private val hasMore: androidx.compose.runtime.MutableState<Boolean>,
  private val nav: NavController,
  private val amount: androidx.compose.runtime.MutableState<String>,
  private val text: androidx.compose.runtime.MutableState<String>,
  private val dialogError: androidx.compose.runtime.MutableState<String?>,
  private val approving: androidx.compose.runtime.MutableState<ExpenseReview?>,
  private val rejecting: androidx.compose.runtime.MutableState<ExpenseReview?>,
) : @Composable (androidx.compose.foundation.layout.PaddingValues) -> Unit {
  @Composable
  override fun invoke(padding: androidx.compose.foundation.layout.PaddingValues) {
    // The scaffold padding is applied once here, so the search bar, facets and list all sit inside
    // the insets.
    androidx.compose.foundation.layout.Column(Modifier.fillMaxSize().padding(padding), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // Each keystroke writes straight into the shared query state, which the refresh
                // and load-more calls below both receive.
                KrmSearchBar(query.value, { query.value = it }, Modifier.padding(horizontal = KrmTheme.spacing).padding(top = 10.dp, bottom = 8.dp), placeholder = "Rechercher (référence, titre)…")
                Row(Modifier.fillMaxWidth().padding(start = KrmTheme.spacing, end = 4.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    // This weighted empty box takes up the free width, which pushes the sort
                    // button to the end of the row.
                    Box(Modifier.weight(1f))
                    KrmSortMenuButton(controls)
                }
                // L'étiquette de la valeur « status » réutilise le formatteur du module notes.
                KrmFacetBar(controls, facetLabel = { facet, key -> if (facet == "status") expenseStatusLabel(key) else null })
                // The summary line appears only once a summary exists. A null count prints as 0,
                // so it reads "0 note(s) · " followed by the formatted total.
                summary.value?.let { s ->
                    Text("${s.count ?: 0} note(s) · " + expenseFmtMoney(s.totalAmount), color = KrmTheme.Gray.g600, style = KrmTheme.font(12.5, FontWeight.Medium), modifier = Modifier.padding(horizontal = KrmTheme.spacing).padding(bottom = 6.dp))
                }
                error.value?.let { KrmErrorBanner(it, Modifier.padding(horizontal = KrmTheme.spacing).padding(bottom = 8.dp)) }
                // The lambda is remembered with scope, repo, controls and store as keys, so it is
                // rebuilt only when one of those changes. The state holders it uses are captured
                // as object references, and their values are read when the refresh actually runs.
                val onRefresh = remember(scope, repo, controls, store) {
                    {
                        scope.launch(ApiCacheBypass) {
                            expensesReviewRefresh(refreshing, repo, controls, store, loadingMore, items, loading, error, query, summary, listCan, page, hasMore)
                        }
                        // Returning Unit explicitly makes the lambda () -> Unit rather than
                        // returning the Job from launch, which matches the onRefresh parameter.
                        Unit
                    }
                }
                // The refresh spinner follows refreshing, the same state handed to
                // expensesReviewRefresh, so that call decides when the indicator appears and
                // disappears.
                PullToRefreshBox(isRefreshing = refreshing.value, onRefresh = onRefresh, modifier = Modifier.fillMaxSize()) {
                    LazyColumn(
                        Modifier.fillMaxSize().krmListColumns(),
                        contentPadding = PaddingValues(horizontal = KrmTheme.spacing, vertical = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // The empty message is suppressed while loading is true, so it does not
                        // show during a load.
                        if (items.value.isEmpty() && !loading.value) item { KrmEmptyState("Aucune note de frais.") }
                        // Items without a refId are keyed by their position in the list.
                        itemsIndexed(items.value, key = { i, it -> it.refId ?: i }) { _, e ->
                            ExpenseReviewCard(e, canApprove = listCan.value["approve"] == true, canReject = listCan.value["reject"] == true,
                                onClick = { e.refId?.let { nav.navigate("expenses/$it") } },
                                onApprove = { approving.value = e; amount.value = ""; dialogError.value = null },
                                onReject = { rejecting.value = e; text.value = ""; dialogError.value = null })
                        }
                        // LazyColumn composes only items near the viewport, so this trailing item
                        // becomes active only when the user scrolls close to the end of the list.
                        item {
                            when {
                                // While a page is loading, a centred spinner takes the place of
                                // the load trigger.
                                loadingMore.value -> Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                                // The effect is keyed on the list size, so it fires once per size.
                                // For example, with 20 items it runs under key 20, and after a
                                // page brings the list to 40 it runs again. Requiring a non-empty
                                // list keeps an empty result from triggering paging.
                                hasMore.value && items.value.isNotEmpty() -> LaunchedEffect(items.value.size) {
                                    expensesLoadMore(loadingMore, hasMore, page, query, controls, summary, listCan, error)
                                }
                            }
                        }
                    }
                }
            }
  }
}
