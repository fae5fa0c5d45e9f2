/*
 * Wraps the review content in a pull-to-refresh container that fills the screen inside the given
 * padding. A pull launches a coroutine in the shared scope with ApiCacheBypass in its context and
 * calls refreshWeek with the refreshing flag, error, loading and week states. The indicator
 * follows refreshingState. The body builds a TimesheetReviewBoxContent from the same states and
 * runs its BoxScope extension inside the box.
 */
package com.renmefen.mobile.ui.timesheets

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.renmefen.mobile.data.ApiCacheBypass
import com.renmefen.mobile.data.AuthStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class TimesheetReviewPullContent(
    private val scope: CoroutineScope,
    private val repo: TimesheetRepository,
    private val weekDelegate: MutableState<TsWeek?>,
    private val weekId: Long,
    private val store: AuthStore,
    private val refreshingState: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val loading: MutableState<Boolean>,
    private val week: TsWeek?,
    private val info: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val rejecting: MutableState<Boolean>,
) {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // The spinner shows only while refreshingState is true, and refreshWeek gets that same
        // state object.
        PullToRefreshBox(
            isRefreshing = refreshingState.value,
            onRefresh = {
                scope.launch(ApiCacheBypass) {
                    // The week passed here is the mutable weekDelegate, not the week snapshot, so
                    // a reloaded week is written to shared state rather than to this object.
                    refreshWeek(
                        refreshingState = refreshingState,
                        repo = repo,
                        weekId = weekId,
                        store = store,
                        error = error,
                        week = weekDelegate,
                        loading = loading,
                    )
                }
            },
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
        ) {
            // with() supplies the content object as a receiver alongside the box's BoxScope, which
            // together let the invoke extension be called.
            with(
                TimesheetReviewBoxContent(
                    week = week,
                    repo = repo,
                    scope = scope,
                    weekId = weekId,
                    weekDelegate = weekDelegate,
                    store = store,
                    error = error,
                    info = info,
                    loading = loading,
                    busy = busy,
                    rejecting = rejecting,
                )
            ) {
                // A fresh TimesheetReviewBoxContent is built each time this lambda recomposes, so
                // it always sees the current week snapshot.
                invoke()
            }
        }
    }
}
