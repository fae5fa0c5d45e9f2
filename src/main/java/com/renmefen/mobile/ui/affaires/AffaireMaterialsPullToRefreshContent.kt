/*
 * Wraps the materials list in a pull-to-refresh container and starts a reload when the user pulls.
 * The container's refreshing flag is read from refreshingState on each composition. The refresh
 * callback launches a coroutine in the given scope that calls refreshMaterialsData with the
 * refreshing, error, data and loading holders, so the reload reaches the screen through those
 * holders. All list data and the remaining holders go straight through to
 * AffaireMaterialsListContent.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.Modifier

import com.renmefen.mobile.data.ApiCacheBypass
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.ged.GedFile
import com.renmefen.mobile.ui.ged.GedRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds the inputs of both the refresh action and the list body, and is invoked like a composable
 * function with the surrounding padding.
 */
internal class AffaireMaterialsPullToRefreshContent(
    private val scope: CoroutineScope,
    private val repo: AffaireFieldRepository,
    private val uuid: String,
    private val store: AuthStore,
    private val refreshingState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val dataState: MutableState<MatGrouped?>,
    private val loadingState: MutableState<Boolean>,
    private val grouped: MatGrouped?,
    private val all: List<MatItem>,
    private val pendingCount: Int,
    private val canAdd: Boolean,
    private val categoriesAll: List<MatCategory>,
    private val canValidate: Boolean,
    private val memo: AffaireCan,
    private val gedRepo: GedRepository,
    private val bannerState: MutableState<String?>,
    private val onlyPendingState: MutableState<Boolean>,
    private val busyIdState: MutableState<Long?>,
    private val viewingState: MutableState<GedFile?>,
    private val validatingState: MutableState<MatItem?>,
    private val confirmRejectState: MutableState<MatItem?>,
    private val confirmDeleteState: MutableState<MatItem?>,
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // Reading the value here ties this composition to the state, so the indicator follows each
        // change of the flag.
        val refreshing: Boolean = refreshingState.value
        // The callback is remembered with scope, repo, uuid and store as keys, so the container
        // gets the same lambda across recompositions. The state holders are not keys, so replacing
        // only those objects would keep the lambda that captured the earlier ones.
        val onRefresh: () -> Unit = remember(scope, repo, uuid, store) {
            {
                launchMaterialsRefresh(
                    scope,
                    refreshingState,
                    repo,
                    uuid,
                    store,
                    errorState,
                    dataState,
                    loadingState
                )
            }
        }
        PullToRefreshBox(
            refreshing,
            onRefresh,
            Modifier.fillMaxSize().padding(padding),
        ) {
            // The list content object is created anew on each composition and invoked at once with
            // the box receiver.
            AffaireMaterialsListContent(
                grouped,
                all,
                pendingCount,
                canAdd,
                categoriesAll,
                canValidate,
                memo,
                gedRepo,
                errorState,
                bannerState,
                loadingState,
                onlyPendingState,
                busyIdState,
                viewingState,
                validatingState,
                confirmRejectState,
                confirmDeleteState
            )(this)
        }
    }

    /** Launches the pull-to-refresh reload with [ApiCacheBypass] in the coroutine context. */
    private fun launchMaterialsRefresh(
        scope: CoroutineScope,
        refreshingState: MutableState<Boolean>,
        repo: AffaireFieldRepository,
        uuid: String,
        store: AuthStore,
        errorState: MutableState<String?>,
        dataState: MutableState<MatGrouped?>,
        loadingState: MutableState<Boolean>,
    ) {
        // Adding ApiCacheBypass to the launch context makes that element available to every
        // suspending call inside this coroutine.
        scope.launch(ApiCacheBypass) {
            // The holders are passed on so the reload can report progress, errors and its result
            // through them.
            refreshMaterialsData(
                refreshingState,
                repo,
                uuid,
                store,
                errorState,
                dataState,
                loadingState
            )
        }
    }
}
