/*
 * Draws the expense-list screen entirely from state the caller owns and passes in as MutableState
 * parameters. The composable reads that state to build a header, status filters, an error banner
 * and a pull-to-refresh list, and writes it back only on a chip click or a refresh. A refresh
 * reloads page 1 through the repository, optionally filters it by the selected status, and resets
 * the page counters. Row selection and swipe actions go to ListControls by expense id.
 */
package com.renmefen.mobile.ui.expenses

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.renmefen.mobile.data.ApiCacheBypass
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KRM_TAG_LIST_ROW
import com.renmefen.mobile.ui.components.KRM_TAG_LIST_TABLE
import com.renmefen.mobile.ui.components.KrmChip
import com.renmefen.mobile.ui.components.KrmEmptyState
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmFacetBar
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.components.KrmPageHeader
import com.renmefen.mobile.ui.components.KrmSummaryStrip
import com.renmefen.mobile.ui.components.KrmSwipeRow
import com.renmefen.mobile.ui.components.ListControls
import com.renmefen.mobile.ui.theme.KrmTheme

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Mes notes de frais : en-tête, filtres de statut, liste avec pull-to-refresh. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ExpensesListScreenContent(
    padding: PaddingValues,
    controls: ListControls,
    scope: CoroutineScope,
    repository: ExpenseRepository,
    store: AuthStore,
    noEmployee: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    items: MutableState<List<ExpenseItem>>,
    total: MutableState<Int?>,
    controller: NavController,
    status: MutableState<String>,
    error: MutableState<String?>,
    refreshing: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    listCan: MutableState<Map<String, Boolean>>,
    page: MutableState<Int>,
    lastPage: MutableState<Int>,
) {
            Column(Modifier.fillMaxSize().padding(padding), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                            KrmPageHeader(
                                Icons.Filled.Receipt, "Notes de frais",
                                when {
                                    noEmployee.value -> "Saisie indisponible"
                                    loading.value -> "Mes notes de frais"
                                    items.value.isEmpty() -> "Aucune note de frais"
                                    else -> "${total.value ?: items.value.size} note(s) de frais"
                                },
                            ) {
                                // The add button is shown in every state, including when
                                // noEmployee is true; expenseGoCreate receives that flag along
                                // with the store and controller.
                                IconButton(onClick = { expenseGoCreate(store, noEmployee, controller) }) {
                                    Icon(Icons.Filled.Add, contentDescription = null)
                                }
                            }
                            // The server-driven facet bar and the fallback chips have separate
                            // flags on controls, and both are hidden when no employee is linked.
                            if (!noEmployee.value && controls.serverDriven) {
                                KrmFacetBar(controls)
                                KrmSummaryStrip(controls.summary)
                            }
                            if (!noEmployee.value && controls.showFallback) {
                                Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = KrmTheme.spacing, vertical = 0.dp).padding(bottom = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                                    // Each filter is a pair: first is the status code compared
                                    // with status.value, second is the chip label.
                                    for (statusFilter in EXPENSE_STATUS_FILTERS) {
                                        val code = statusFilter.first
                                        KrmChip(
                                            label = statusFilter.second,
                                            selected = status.value == code,
                                            onClick = remember(code) {
                                                {
                                                    // Tapping the chip that is already selected does
                                                    // nothing. Otherwise the rows are cleared before the
                                                    // status changes, so rows of the old status are
                                                    // never shown under the new one.
                                                    if (status.value != code) {
                                                        items.value = listOf()

                                                        status.value = code
                                                    }
                                                }
                                            },
                                        )
                                    }
                                }
                            }
                            // When error is set it appears both as this banner and as the error
                            // empty state that replaces the list body below.
                            error.value?.let {
                                KrmErrorBanner(it, Modifier.padding(horizontal = KrmTheme.spacing, vertical = 0.dp).padding(bottom = 8.dp))
                            }
                            // The refresh action is remembered on scope, repository, controls and
                            // store. It runs in a coroutine carrying the ApiCacheBypass context
                            // element.
                            val onRefresh: Function0<Unit> = remember(scope, repository, controls, store) {
                                        {
                                            scope.launch(ApiCacheBypass) {
                                                // This flag drives the PullToRefreshBox indicator.
                                                refreshing.value = true
                                                repository.refreshNow()
                                                // Any failure inside this block is swallowed. Items,
                                                // total, page and error then keep their previous
                                                // values.
                                                runCatching {
                                                    // The permission map and the status are read once
                                                    // when the refresh starts, so later changes do not
                                                    // affect this load.
                                                    val gate = listCan.value
                                                    val st = status.value
                                                    // expenseListLoad is given two lambdas: one fetches
                                                    // page 1 through expenseListFetch with the
                                                    // permission map, and the other calls listFirst(1).
                                                    val r = expenseListLoad(
                                                        fetch = {
                                                            expenseListFetch(
                                                                perms = gate,
                                                                list = { repository.list(1) },
                                                            )
                                                        },
                                                        nonEmpty = { repository.listFirst(1) },
                                                    )
                                                    // An empty status means no filter. Otherwise only
                                                    // the rows of page 1 are filtered on the client: 20
                                                    // rows with 5 matching give 5 items.
                                                    val f = if (st.isEmpty()) r
                                                    else r.copy(items = r.items.filter { it.status == st })
                                                    items.value = f.items
                                                    // copy replaces only items, so totalFound is the
                                                    // unfiltered count from r. In the example above the
                                                    // header can show 57 while 5 rows are listed.
                                                    total.value = f.totalFound
                                                    page.value = 1
                                                    // The page counters restart at 1. lastPage defaults
                                                    // to 1 when the result carries no page info.
                                                    lastPage.value = r.page?.lastPage ?: 1
                                                    // The error is cleared only after a load that did
                                                    // not throw.
                                                    error.value = null
                                                }
                                                // This runs after runCatching whether or not the
                                                // load failed, so a failed load still hides the
                                                // indicator.
                                                refreshing.value = false
                                            }
                                        }
                                    }
                            androidx.compose.material3.pulltorefresh.PullToRefreshBox(refreshing.value, onRefresh, Modifier.fillMaxSize()) {
                                run {
                                            // The body shows exactly one state, in this priority:
                                            // loading, no employee, error, no items, then the
                                            // list.
                                            when {
                                                loading.value -> KrmLoading()
                                                noEmployee.value -> KrmEmptyState(Icons.Filled.Warning, "Saisie indisponible", "Aucun employé ne vous est associé : les notes de frais ne peuvent pas être saisies.", actionLabel = "Mon profil", onAction = {
                                                            controller.navigate("personal-info")
                                                        })
                                                error.value != null -> KrmEmptyState(Icons.Filled.Receipt, "Erreur de chargement", error.value)
                                                items.value.isEmpty() -> KrmEmptyState(Icons.Filled.Receipt, "Aucune note de frais", "Les notes de frais / dépenses apparaîtront ici.")
                                                else -> {
                                                    // The prefix is the query with its facets emptied,
                                                    // turned into a string. A change to any other query
                                                    // field therefore changes every row key and resets
                                                    // row state, while a facet change keeps the keys.
                                                    val lcKey = controls.query.copy(facets = mapOf()).toString()

                                                    LazyColumn(Modifier.testTag(KRM_TAG_LIST_TABLE).fillMaxSize().padding(KrmTheme.spacing), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                                        run {
                                                            // Keys look like "<prefix>:<id>". getOrNull turns an
                                                            // index past the end into the suffix "null" instead
                                                            // of an exception.
                                                            items(count = items.value.size, key = { "$lcKey:" + items.value.getOrNull(it)?.id }) { idx ->
                                                                val expense = items.value.getOrNull(idx)!!
                                                                run {
                                                                    val lc = controls
                                                                    // Selection is checked against lc.selected.value.
                                                                    // Each lambda captures this row's id when the row is
                                                                    // composed, so the toggle, trash and approve actions
                                                                    // target this expense.
                                                                    KrmSwipeRow(
                                                                        selected = expense.id in lc.selected.value,
                                                                        onToggleSelect = run { val id = expense.id; { lc.toggleSelect(id) } },
                                                                        modifier = Modifier.testTag(KRM_TAG_LIST_ROW),
                                                                        onSwipeLeft = run { val id = expense.id; { lc.swipeTrash(id) } },
                                                                        onSwipeRight = run { val id = expense.id; { lc.swipeApprove(id) } },
                                                                        content = {
                                                                            ExpenseRow(expense, onOpen = run { val i = expense.id; { expenseGoToSheet(i, controller) } })
                                                                        },
                                                                    )
                                                                }
                                                            }
                                                        }
                                                        run {
                                                            // A loading footer is added as one unkeyed item
                                                            // after the rows, only while loadingMore is true.
                                                            if (loadingMore.value) {
                                                                item {
                                                                    run {
                                                                        KrmLoading()
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                            }
                        }
}
