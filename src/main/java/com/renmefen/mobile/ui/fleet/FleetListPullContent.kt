/*
 * Renders the fleet vehicle list as a lazy column inside the caller's box, reading items, loading,
 * error and pagination flags from MutableState holders that the caller owns. A spinner shows only
 * for the first load, and an empty-state item shows only when nothing loaded and there is no
 * error. A footer lets the user request the next page through FleetNextPageLoad, which receives
 * the same state holders this content reads.
 */
package com.renmefen.mobile.ui.fleet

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
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.components.KrmSecondaryButton
import com.renmefen.mobile.ui.components.ListControls
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.ui.graphics.Color

/** Liste Flotte (pull-to-refresh géré au parent). */
@Composable
internal fun BoxScope.FleetListPullContent(
    nav: NavController,
    primary: Color,
    lc: ListControls,
    scope: CoroutineScope,
    repo: FleetRepository,
    store: AuthStore,
    items: MutableState<List<VehicleItem>>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    query: MutableState<String>,
    hasMore: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    page: MutableState<Int>,
    listCan: MutableState<Map<String, Boolean>>,
    total: MutableState<Int?>,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 24.dp),
    ) {
        // Rows are keyed by uuid, so each uuid must be unique or the lazy list throws.
        items(items.value, key = { it.uuid }) { vehicle -> FleetListItem(vehicle, nav, primary) }
        // While items already exist, a reload keeps them visible instead of showing a spinner.
        if (loading.value && items.value.isEmpty()) {
            item { KrmLoading() }
        }
        // A non-null error suppresses the empty state.
        if (!loading.value && items.value.isEmpty() && error.value == null) {
            item { with(FleetEmptyItem(lc, query)) { invoke() } }
        }
        // The footer needs at least one loaded item, so an empty first page never offers "load
        // more".
        if (hasMore.value && items.value.isNotEmpty()) {
            item {
                Box(Modifier.fillMaxWidth().padding(KrmTheme.spacing), contentAlignment = Alignment.TopStart) {
                    // While loadingMore is true the button is replaced, so no second tap can start
                    // another load.
                    if (loadingMore.value) {
                        KrmLoading()
                    } else {
                        // The built loader is invoked with the launched coroutine's scope as its
                        // argument.
                        KrmSecondaryButton(
                            "Charger plus",
                            onClick = { scope.launch { FleetNextPageLoad(page, repo, lc, store, loadingMore, items, loading, error, query, listCan, hasMore, total)(this) } },
                        )
                    }
                }
            }
        }
    }
}
