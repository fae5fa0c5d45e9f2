/*
 * Renders one timesheet week for review as a lazy list inside a box: error and info messages come
 * first, then either a loading spinner or the week's header, summary, optional review comment, day
 * cards, rejection notice and review actions. The class holds a fixed week snapshot plus shared
 * mutable states. Reading error, info and loading inside the composable makes the list recompose
 * when they change, while the week only changes when a new instance is built with a new value.
 * ReviewActions gets the same states so it can write results back.
 */
package com.renmefen.mobile.ui.timesheets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.CoroutineScope

internal class TimesheetReviewBoxContent(
    private val week: TsWeek?,
    private val repo: TimesheetRepository,
    private val scope: CoroutineScope,
    private val weekId: Long,
    private val weekDelegate: MutableState<TsWeek?>,
    private val store: AuthStore,
    private val error: MutableState<String?>,
    private val info: MutableState<String?>,
    private val loading: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val rejecting: MutableState<Boolean>,
) {
    @Composable
    operator fun BoxScope.invoke() {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(vertical = KrmTheme.spacing),
            verticalArrangement = Arrangement.spacedBy(KrmTheme.spacing),
        ) {
            // Messages are emitted before the null-week check, so they stay visible while no week
            // is loaded.
            error.value?.let { message ->
                item { Text(text = message, color = MaterialTheme.colorScheme.error) }
            }
            info.value?.let { message ->
                item { Text(text = message) }
            }
            // The local copy lets the compiler smart-cast the nullable property to non-null after
            // the check below.
            val w = week
            if (w == null) {
                // With no week and loading false, only messages appear, and the list is empty if
                // there are none.
                if (loading.value) {
                    item { CircularProgressIndicator() }
                }
                // This ends only the LazyColumn builder lambda, so no week items are emitted.
                return@LazyColumn
            }
            item { WeekHeader(w) }
            item { WeekSummary(w) }
            // A review comment is shown on its own only when the week is not rejected
            w.reviewComment
                ?.takeIf { it.isNotBlank() && !w.isRejected }
                ?.let { comment ->
                    item { ReviewComment(comment) }
                }
            // Weekend days without entries are hidden
            val days = w.days.filter { day -> !(day.entries.isEmpty() && day.isWeekend) }
            // Dates must be unique among the shown days, because LazyColumn rejects duplicate
            // keys; keying by date keeps each card's identity stable across reloads.
            items(days, key = { it.date }) { day ->
                DayCard(day, w)
            }
            // For a rejected week the notice takes the place of the standalone comment shown
            // above.
            if (w.isRejected) {
                item { RejectedNotice(w) }
            }
            // Either permission is enough, so a week that can only be approved still gets the
            // action block.
            if (w.approveAllowed || w.rejectAllowed) {
                item {
                    ReviewActions(
                        w,
                        repo,
                        scope,
                        weekId,
                        weekDelegate,
                        store,
                        busy,
                        error,
                        info,
                        loading,
                        rejecting,
                    )
                }
            }
        }
    }
}
