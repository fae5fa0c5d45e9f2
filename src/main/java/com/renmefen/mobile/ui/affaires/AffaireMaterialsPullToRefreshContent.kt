package com.renmefen.mobile.ui.affaires

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.Modifier

import com.renmefen.mobile.data.ApiCacheBypass
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.ged.GedFile
import com.renmefen.mobile.ui.ged.GedRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Padding-taking content slot for the materials screen. It wraps the materials list in a
 * PullToRefreshBox and passes the screen's state holders down so both the list and the refresh
 * action write to the same states.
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
) : Function3<PaddingValues, Composer, Int, Unit> {
    override fun invoke(
        padding: PaddingValues,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C327@17796L102,327@17952L4418,327@17740L4630:AffaireFieldScreens.kt#hmokiu")
        var dirty = changed
        // If the caller's change bits say nothing about padding, ask the composer: 4 marks it
        // changed, 2 marks it unchanged.
        if ((changed and 6) == 0) {
            dirty = dirty or (if (composer.changed(padding)) 4 else 2)
        }
        // Skipping happens only when padding is known to be unchanged and the composer allows it.
        // Any other case runs the body again.
        if ((dirty and 0x13) == 0x12 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) traceEventStart(
                1904943502,
                dirty, -1, "com.renmefen.mobile.ui.affaires.AffaireMaterialsScreen.<anonymous> (AffaireFieldScreens.kt:327)"
            )
            // Reading the value here makes a change of refreshingState recompose this scope, so
            // the indicator follows the refresh.
            val refreshing: Boolean = refreshingState.value
            composer.startReplaceGroup(-539301195)
            sourceInformation(composer, "CC(remember):AffaireFieldScreens.kt#9igjgp")
            // The refresh lambda is rebuilt only when scope, repo, uuid or store change. The state
            // holders are not keys, so the lambda keeps the holders it captured when it was built.
            val invalid = composer.changedInstance(scope) or composer.changed(repo) or composer.changed(uuid) or composer.changedInstance(store)
            var onRefresh = composer.rememberedValue()
            // Composer.Companion.Empty means nothing has been remembered yet (first composition),
            // so the lambda must be created.
            if (invalid || onRefresh === Composer.Companion.Empty) {
                onRefresh = {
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
                    Unit
                }
                composer.updateRememberedValue(onRefresh)
            }
            composer.endReplaceGroup()
            // The key -626665752 given to rememberComposableLambda matches the trace key used in
            // AffaireMaterialsListContent.
            PullToRefreshBox(
                refreshing,
                onRefresh as () -> Unit,
                Modifier.fillMaxSize().padding(padding),
                null,
                null,
                null,
                rememberComposableLambda(
                    -626665752,
                    true,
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
                    ),
                    composer,
                    54
                ),
                composer,
                1572864,
                56
            )
            if (isTraceInProgress()) traceEventEnd()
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
        // ApiCacheBypass is added to the launched coroutine's context, so it is present for every
        // suspend call refreshMaterialsData makes in that coroutine. Each pull launches a separate
        // coroutine.
        scope.launch(ApiCacheBypass) {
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
