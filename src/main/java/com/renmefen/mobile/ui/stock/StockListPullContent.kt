/*
 * Renders the stock list as a lazy column of rows taken from itemsState, each opening its stock
 * row through NavigateToStockRow. All list state lives in MutableState holders owned by the
 * caller; this code only reads them and passes them unchanged to loadNextStockPage. The three
 * extra slots are chosen by flags: a spinner while loading with no rows, an empty-state slot when
 * idle with no rows and no error, and a load-more footer when more pages exist and rows are
 * present.
 */
package com.renmefen.mobile.ui.stock

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.components.KrmSecondaryButton
import com.renmefen.mobile.ui.components.ListControls
import com.renmefen.mobile.ui.theme.KrmTheme

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Content area of the stock list: the items column, the loading/empty states and the
 *  load-more affordance. */
@Composable
internal fun BoxScope.StockListPullContent(
    nav: NavController,
    primary: Color,
    controls: ListControls,
    scope: CoroutineScope,
    repository: StockRepository,
    store: AuthStore,
    itemsState: MutableState<List<StockItemRow>>,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    queryState: MutableState<String>,
    alertOnlyState: MutableState<Boolean>,
    hasMoreState: MutableState<Boolean>,
    loadingMoreState: MutableState<Boolean>,
    pageState: MutableState<Int>,
    totalState: MutableState<Int?>,
) {
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 24.dp),
    ) {
        // Keying by uuid keeps row identity stable when pages are appended; duplicate uuids make
        // LazyColumn throw.
        items(itemsState.value, key = { it.uuid }) { item ->
            StockListItem(item, onClick = NavigateToStockRow(nav, item), primary = primary)
        }
        if (loadingState.value && itemsState.value.isEmpty()) {
            item { KrmLoading() }
        }
        // If errorState is set and the list is empty, neither the spinner nor the empty slot
        // renders, so this column stays blank.
        if (!loadingState.value && itemsState.value.isEmpty() && errorState.value == null) {
            item {
                StockEmptyStateSlot(controls, queryState, alertOnlyState)
            }
        }
        if (hasMoreState.value && itemsState.value.isNotEmpty()) {
            item {
                Box(Modifier.fillMaxWidth().padding(KrmTheme.spacing), contentAlignment = Alignment.TopStart) {
                    // While loadingMoreState is true the button is swapped for a spinner, so this
                    // footer offers no second tap during a page load.
                    if (loadingMoreState.value) {
                        KrmLoading()
                    } else {
                        KrmSecondaryButton(
                            text = "Charger plus",
                            onClick = {
                                scope.launch {
                                    loadNextStockPage(
                                        pageState, repository, controls, store,
                                        loadingMoreState, itemsState, loadingState,
                                        errorState, queryState, alertOnlyState,
                                        hasMoreState, totalState,
                                    )
                                }
                            },
                        )
                    }
                }
            }
        }
    }
}
