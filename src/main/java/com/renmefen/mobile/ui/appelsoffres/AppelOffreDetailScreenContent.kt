/*
 * Renders the detail screen of one appel d'offres inside a pull-to-refresh container and forwards
 * the loaded detail, permission flags and shared state holders to AppelOffreDetailScreenBody. The
 * caller builds the class with state holders it owns. Invoking it in composition reads
 * refreshingState to drive the spinner. A pull launches a reload on the given scope, and that
 * reload writes back into the same holders, so the caller and the body see the new values.
 */
package com.renmefen.mobile.ui.appelsoffres

import android.content.Context
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.navigation.NavController
import com.renmefen.mobile.data.AuthStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Bundles every value the screen needs, so invoke takes only the scaffold padding. The
 * MutableState fields are shared with the caller and the body, so a write from any of them
 * recomposes every place that reads the value.
 */
internal class AppelOffreDetailScreenContent(
    private val scope: CoroutineScope,
    private val repo: AppelOffreRepository,
    private val detailState: androidx.compose.runtime.MutableState<AoDetail?>,
    private val uuid: String,
    private val store: AuthStore,
    private val refreshingState: androidx.compose.runtime.MutableState<Boolean>,
    private val errorState: androidx.compose.runtime.MutableState<String?>,
    private val loadingState: androidx.compose.runtime.MutableState<Boolean>,
    private val detail: AoDetail,
    private val canStatus: Boolean,
    private val canWin: Boolean,
    private val canLose: Boolean,
    private val canUpdate: Boolean,
    private val nav: NavController,
    private val missingState: androidx.compose.runtime.MutableState<Set<String>>,
    private val primary: androidx.compose.ui.graphics.Color,
    private val context: Context,
    private val visibleIds: Set<String>,
    private val canObligations: Boolean,
    private val canObligationsAdd: Boolean,
    private val canObligationsDelete: Boolean,
    private val bannerState: androidx.compose.runtime.MutableState<String?>,
    private val busyActionState: androidx.compose.runtime.MutableState<String?>,
    private val pendingStatusState: androidx.compose.runtime.MutableState<String?>,
    private val confirmWinState: androidx.compose.runtime.MutableState<Boolean>,
    private val losingState: androidx.compose.runtime.MutableState<Boolean>,
    private val editingState: androidx.compose.runtime.MutableState<Boolean>,
    private val viewingState: androidx.compose.runtime.MutableState<com.renmefen.mobile.ui.ged.GedFile?>,
) {

    @Composable
    operator fun invoke(padding: PaddingValues) {
    // Reading the value during composition subscribes this composable to it, so the indicator
    // follows refreshingState as refreshAppelOffre changes it.
    val isRefreshing = refreshingState.value
    // The lambda is remembered and rebuilt only when scope, repo, detailState, uuid or store
    // changes, so PullToRefreshBox gets the same instance across ordinary recompositions.
    val onRefresh: () -> Unit = remember(scope, repo, detailState, uuid, store) {
        {
            // ApiCacheBypass is added to the launched coroutine's context, so any code
            // refreshAppelOffre runs under this launch can read it from that context.
            scope.launch(com.renmefen.mobile.data.ApiCacheBypass) {
                refreshAppelOffre(refreshingState, repo, uuid, store, errorState, detailState, loadingState)
            }
        }
    }
    PullToRefreshBox(
        isRefreshing = isRefreshing,
        onRefresh = onRefresh,
        modifier = Modifier.fillMaxSize().padding(padding),
    ) {
        // The body gets the same state holders, so its writes to them are seen by this screen and
        // its caller.
        AppelOffreDetailScreenBody(
            detail = detail,
            canStatus = canStatus,
            canWin = canWin,
            canLose = canLose,
            canUpdate = canUpdate,
            nav = nav,
            store = store,
            missingState = missingState,
            repo = repo,
            scope = scope,
            uuid = uuid,
            primary = primary,
            context = context,
            visibleIds = visibleIds,
            canObligations = canObligations,
            canObligationsAdd = canObligationsAdd,
            canObligationsDelete = canObligationsDelete,
            detailState = detailState,
            errorState = errorState,
            bannerState = bannerState,
            loadingState = loadingState,
            busyActionState = busyActionState,
            pendingStatusState = pendingStatusState,
            confirmWinState = confirmWinState,
            losingState = losingState,
            editingState = editingState,
            viewingState = viewingState,
        )
    }
}
}
