/*
 * Fills the timesheet week screen's scaffold body: a pull-to-refresh container padded by the
 * scaffold's insets wraps TimesheetWeekBody, which receives the scope, repository, store, colour
 * and most of the shared state holders. Refreshing runs in a coroutine in the caller's scope and
 * hands refreshTimesheetWeek the refreshing, error, cursor date, week, loading and suggestions
 * states, and the indicator shows whatever the refreshing state holds. The class holds no state of
 * its own; each value is owned by the caller and read or written through the MutableState
 * references.
 */
package com.renmefen.mobile.ui.timesheets

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavController

import com.renmefen.mobile.data.ApiCacheBypass
import com.renmefen.mobile.data.AuthStore

import kotlinx.coroutines.launch

internal class TimesheetWeekScaffoldContent(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val repo: TimesheetRepository?,
    private val store: AuthStore,
    private val refreshing: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val cursorDate: MutableState<String?>,
    private val week: MutableState<TsWeek?>,
    private val loading: MutableState<Boolean>,
    private val suggestions: MutableState<List<TsSuggestion>>,
    private val primary: Color,
    private val nav: NavController,
    private val detecting: MutableState<Boolean>,
    private val detectInfo: MutableState<String?>,
    private val accepting: MutableState<TsSuggestion?>,
    private val rejecting: MutableState<TsSuggestion?>,
    private val options: MutableState<TsOptions?>,
    private val optionsError: MutableState<String?>,
    private val editingError: MutableState<String?>,
    private val editingCause: MutableState<Throwable?>,
    private val editing: MutableState<EditTarget?>,
    private val confirmSubmit: MutableState<Boolean>,
) : @Composable (PaddingValues) -> Unit {
    /**
     * Opt-in is needed because PullToRefreshBox is an experimental Material 3 API.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    override fun invoke(padding: PaddingValues) {
        // Pull-to-refresh reloads the week with the API cache bypassed
        val refresh: () -> Unit = remember(scope, this.repo, this.store) {
            {
                // With a null repository the launched coroutine does nothing, so pulling makes no
                // request; this lambda never sets refreshing itself, leaving the indicator to
                // whatever refreshTimesheetWeek or the caller writes.
                this.scope.launch(ApiCacheBypass) { this@TimesheetWeekScaffoldContent.repo?.let { refreshTimesheetWeek(refreshing, it, store, error, cursorDate, week, loading, suggestions) } }
            }
        }
        // The fill-size modifier comes before the padding, so the box spans the whole content area
        // while its children sit inside the scaffold's insets.
        PullToRefreshBox(isRefreshing = refreshing.value, onRefresh = refresh, modifier = Modifier.fillMaxSize().padding(paddingValues = padding), content = {
            TimesheetWeekBody(this@TimesheetWeekScaffoldContent.scope, this@TimesheetWeekScaffoldContent.repo, this@TimesheetWeekScaffoldContent.store, this@TimesheetWeekScaffoldContent.primary, this@TimesheetWeekScaffoldContent.week, this@TimesheetWeekScaffoldContent.error, this@TimesheetWeekScaffoldContent.cursorDate, this@TimesheetWeekScaffoldContent.loading, this@TimesheetWeekScaffoldContent.suggestions, this@TimesheetWeekScaffoldContent.detecting, this@TimesheetWeekScaffoldContent.detectInfo, this@TimesheetWeekScaffoldContent.accepting, this@TimesheetWeekScaffoldContent.rejecting, this@TimesheetWeekScaffoldContent.options, this@TimesheetWeekScaffoldContent.optionsError, this@TimesheetWeekScaffoldContent.editing, this@TimesheetWeekScaffoldContent.confirmSubmit)
        })
    }
}
