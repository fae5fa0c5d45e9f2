/*
 * Lays out the My leaves screen as a header, an optional error banner and a pull-to-refresh list,
 * all driven by the caller's shared MutableState holders. The subtitle and the banner read that
 * state directly, so they recompose whenever a load, refresh or cancel writes to it. Pulling
 * launches refreshLeaves in the given scope, which updates the same holders. The list below
 * receives them too, for paging, cancelling and attachments.
 */
package com.renmefen.mobile.ui.leaves

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EventAvailable
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.data.ApiCacheBypass
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmPageHeader
import com.renmefen.mobile.ui.components.SensitiveFileOpener
import com.renmefen.mobile.ui.theme.KrmTheme

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Contenu de l'écran Mes congés (en-tête + liste) en pull-to-refresh. */
@Composable
internal fun MyLeavesScreenContent(
    padding: PaddingValues,
    scope: CoroutineScope,
    repository: LeaveRepository,
    store: AuthStore,
    noEmployee: MutableState<Boolean>,
    items: MutableState<List<LeaveItem>>,
    data: MutableState<LeavesPage?>,
    error: MutableState<String?>,
    refreshing: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    page: MutableState<Int>,
    opener: SensitiveFileOpener,
    attachBusy: MutableState<Boolean>,
    toCancel: MutableState<LeaveItem?>,
    attachTarget: MutableState<LeaveItem?>,
    attachSource: MutableState<Boolean>,
) {
    Column(
        Modifier
            .fillMaxSize()
            .padding(padding),
    ) {
        // First match wins, so a missing employee hides the count even if items exist.
        val subtitle = when {
            noEmployee.value -> "Demande indisponible"
            // Otherwise the server total from meta is preferred, e.g. "42 demande(s)" when only 20
            // items are loaded; without page data it falls back to the loaded count.
            items.value.isEmpty() -> "Aucune demande"
            else -> "${data.value?.meta?.total ?: items.value.size} demande(s)"
        }
        KrmPageHeader(Icons.Filled.EventAvailable, "Mes congés", subtitle)
        error.value?.let {
            KrmErrorBanner(
                it,
                Modifier.padding(horizontal = KrmTheme.spacing).padding(bottom = 8.dp),
            )
        }
        // Keyed only on scope, repository and store, so the same lambda is reused across
        // recompositions.
        val onRefresh = remember(scope, repository, store) {
            {
                scope.launch(ApiCacheBypass) {
                    refreshLeaves(refreshing, repository, store, items, loading, error, data, noEmployee, page)
                }
                // Makes the lambda return Unit instead of the launched Job, matching the onRefresh
                // type.
                Unit
            }
        }
        // The indicator shows while refreshing is true, and the refresh call receives that same
        // holder.
        PullToRefreshBox(
            isRefreshing = refreshing.value,
            onRefresh = onRefresh,
            modifier = Modifier.fillMaxSize(),
        ) {
            MyLeavesScreenListContent(
                store, opener, scope, repository, data, noEmployee,
                items, attachBusy, toCancel, error,
                attachTarget, attachSource, loading, page,
            )
        }
    }
}
