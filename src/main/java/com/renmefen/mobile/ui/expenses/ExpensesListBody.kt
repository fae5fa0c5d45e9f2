/*
 * Renders the expense list as a lazy column built from MutableState holders the caller owns, so
 * each recomposition reflects whatever those holders currently contain. Rows come from the item
 * list, and tapping one opens that expense's detail route. Below the rows a loading row, an
 * empty-state card or a load-more button appears, depending on the loading, error and paging
 * values. Load more runs in the supplied coroutine scope. It requests the next page with the
 * current search and access mode, then writes the returned page numbers and appends the items, so
 * the counters and the list advance together.
 */
package com.renmefen.mobile.ui.expenses

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.ListControls

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import com.renmefen.mobile.ui.components.KrmEmptyState

/**
 * The expense list LazyColumn shown inside the pull-to-refresh box.
 */
@Suppress("RunCatching", "UseKtx", "TooManyParameters", "TooGenericExceptionCaught")
internal class ExpensesListBody(
    private val nav: NavController,
    private val controls: ListControls,
    private val scope: CoroutineScope,
    private val repository: ExpenseRepository,
    private val store: AuthStore,
    private val noEmployeeState: MutableState<Boolean>,
    private val itemsState: MutableState<List<ExpenseItem>>,
    private val loadingState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val statusState: MutableState<String>,
    private val pageState: MutableState<Int>,
    private val lastPageState: MutableState<Int>,
    private val loadingMoreState: MutableState<Boolean>,
    private val listCanState: MutableState<Map<String, Boolean>?>,
    private val totalState: MutableState<Int>,
) {
    /**
     * Builds the whole list on each call and reads its state values directly, so writing to any of
     * them recomposes the list.
     */
    @Composable
    @Suppress("NonSkippableComposable")
    operator fun invoke(boxScope: BoxScope) {
        LazyColumn(
            contentPadding = PaddingValues(bottom = 96.dp),
            modifier = Modifier.fillMaxSize(),
        ) {
            // The notice row goes before the expense rows, so it stays at the top even when rows
            // are present.
            if (noEmployeeState.value) {
                item {
                    ErrorMessage("No employee profile is tied to this account (developer/selfcare only).")
                }
            }
            // Rows are keyed by expense id, and Compose requires lazy keys to be unique, so a
            // repeated id in the list throws at layout time.
            items(itemsState.value, key = { it.id }) { ex ->
                val shape =
                    MaterialTheme.shapes.medium
                val borderColor = MaterialTheme.colorScheme.outlineVariant
                // The whole bordered card is the tap target; an expense with id 42 navigates to
                // "expenses/42".
                Column(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .clip(shape)
                            .background(MaterialTheme.colorScheme.surface)
                            .border(1.dp, borderColor, shape)
                            .clickable { nav.navigate("expenses/${ex.id}") }
                            .padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Text(
                        text = ex.expenseDate + "  •  #" + ex.id,
                        style = MaterialTheme.typography.titleSmall,
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                    // When status is null only the category shows; otherwise both are joined, as
                    // in "Travel  •  Approved".
                    Text(
                        text = ex.category + if (ex.status != null) "  •  " + ex.status else "",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // Empty descriptions get no Text, so the card does not keep a blank line.
                    if (ex.description.isNotEmpty()) {
                        Text(text = ex.description, style = MaterialTheme.typography.bodySmall)
                    }
                    // The amount is shown in euros, formatted as on the other expense screens.
                    Text(
                        text = expenseFmtMoney(ex.amount),
                        style = MaterialTheme.typography.labelLarge,
                        fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                }
            }
            // The loading row comes after the existing rows, so a reload shows the bar below items
            // that are already listed.
            if (loadingState.value) {
                item { LoadingBar() }
            }
            // The empty card needs all four conditions, so a set error suppresses it even when the
            // list is empty.
            if (!loadingState.value && !noEmployeeState.value && itemsState.value.isEmpty() && errorState.value == null) {
                item {
                    KrmEmptyState(
                        title = "No expenses for ${controls.fromDate} to ${controls.toDate}.",
                        message = statusState.value,
                        actionLabel = "Reset to current month",
                        onAction = { controls.resetToCurrentMonth() },
                    )
                }
            }
            // The button shows only while more pages remain, for example page 2 of 5, and is
            // hidden during a full load.
            if (!loadingState.value && pageState.value < lastPageState.value) {
                item {
                    TextButton(
                        onClick = {
                            scope.launch {
                                // Setting this first disables the button and changes its label,
                                // which blocks a second request while one is running.
                                loadingMoreState.value = true
                                // The next page number is read when the coroutine runs, using the
                                // search and access mode current at the time of the tap.
                                runCatching { repository.list(store, pageState.value + 1, controls.search, controls.accessMode) }
                                    .onSuccess {
                                        // The page number comes from the response instead of being
                                        // counted up locally, so the server's paging is what
                                        // applies.
                                        pageState.value = it.page
                                        lastPageState.value = it.lastPage
                                        // The list is assigned a new concatenated list, and that
                                        // write is what causes the column to recompose.
                                        itemsState.value = itemsState.value + it.items
                                    }
                                    .onFailure { errorState.value = "Load-more failed: ${it.message}" }
                                // Reached after both success and failure, so a failed request
                                // enables the button again.
                                loadingMoreState.value = false
                            }
                        },
                        enabled = !loadingMoreState.value,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        // The label follows the same flag that sets the button's enabled state.
                        Text(if (loadingMoreState.value) "Loading…" else "Load more", color = MaterialTheme.colorScheme.onSurface)
                    }
                }
            }
        }
    }
}
