/*
 * Wraps the inspection detail body in a pull-to-refresh container and makes the loaded detail's
 * backend permissions available to every child composable. The class takes the screen's shared
 * MutableState holders and its precomputed figures (counts, results grouped by element,
 * non-conforming elements) and passes them unchanged to InspectionDetailContent. A pull launches
 * refreshInspectionDetail in the given scope. That call writes back into the same holders the
 * content reads, so the screen recomposes with the new data. The refresh indicator follows
 * refreshingState.
 */
package com.renmefen.mobile.ui.maintenance

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavController

import com.renmefen.mobile.data.ApiCacheBypass
import com.renmefen.mobile.data.AuthStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Both dto and detailState are held here: dto is a non-null snapshot used for rendering, while
 * detailState.value may be null and is what refreshes overwrite.
 */
internal class InspectionDetailScreenContent(
    private val detailState: MutableState<InspectionDetailDto?>,
    private val scope: CoroutineScope,
    private val repo: MaintenanceRepository,
    private val scheduleUuid: String,
    private val resultsState: MutableState<List<InspectionResultDto>>,
    private val store: AuthStore,
    private val refreshingState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val loadingState: MutableState<Boolean>,
    private val selectedElementKeyState: MutableState<String?>,
    private val dto: InspectionDetailDto,
    private val byElement: Map<String, List<InspectionResultDto>>,
    private val nav: NavController,
    private val signatureQueuedState: MutableState<Boolean>,
    private val primary: Color,
    private val answered: Int,
    private val total: Int,
    private val nonConform: Int,
    private val ncElements: List<InspectionElementDto>,
    private val writeDisabledState: MutableState<Boolean>,
    private val snackbar: SnackbarHostState,
    private val invoicingState: MutableState<Boolean>,
    private val signingOnSiteState: MutableState<Boolean>,
    private val sendingRemoteState: MutableState<Boolean>,
    private val excludedState: MutableState<Set<Long>>,
    private val finishingState: MutableState<Boolean>,
    private val signBusyState: MutableState<Boolean>,
) {
    /**
     * Called with the scaffold's inner padding, which is applied to the refresh box so the content
     * stays clear of the app bars.
     */
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // Fournit les droits backend (can) du détail chargé aux composants enfants.
        CompositionLocalProvider(LocalMaintCan provides detailState.value?.can) {
            // The indicator shows only while refreshingState is true, so refreshInspectionDetail
            // must set it back to false for the spinner to disappear.
            PullToRefreshBox(
                isRefreshing = refreshingState.value,
                onRefresh = {
                    scope.launch(ApiCacheBypass) {
                        // ApiCacheBypass is added to the coroutine context of this launch only, so
                        // it applies to the refresh path and not to the initial load.
                        refreshInspectionDetail(refreshingState, repo, scheduleUuid, store, errorState, detailState, resultsState, loadingState)
                    }
                },
                modifier = Modifier.fillMaxSize().padding(padding),
            ) {
                // The trailing (this) passes the PullToRefreshBox content's BoxScope receiver into
                // the object built by InspectionDetailContent.
                InspectionDetailContent(
                    selectedElementKeyState = selectedElementKeyState, detail = dto, byElement = byElement, nav = nav,
                    detailState = detailState, signatureQueuedState = signatureQueuedState, repo = repo, scope = scope,
                    store = store, resultsState = resultsState, primary = primary, answered = answered, total = total,
                    nonConform = nonConform, scheduleUuid = scheduleUuid, ncElements = ncElements, errorState = errorState,
                    writeDisabledState = writeDisabledState, loadingState = loadingState, snackbar = snackbar,
                    invoicingState = invoicingState, signingOnSiteState = signingOnSiteState,
                    sendingRemoteState = sendingRemoteState, excludedState = excludedState,
                    finishingState = finishingState, signBusyState = signBusyState,
                )(this)
            }
        }
    }
}
