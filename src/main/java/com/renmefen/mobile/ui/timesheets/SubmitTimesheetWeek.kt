/*
 * Submits the week currently held in state and replaces it with the week the repository returns;
 * an exception sets the error state from the store's text instead.
 */
package com.renmefen.mobile.ui.timesheets

import androidx.compose.runtime.MutableState

import com.renmefen.mobile.data.AuthStore

import kotlinx.coroutines.CoroutineScope

internal class SubmitTimesheetWeek(private val repo: TimesheetRepository?, private val store: AuthStore, private val week: MutableState<TsWeek?>, private val error: MutableState<String?>) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Missing repository or week ends quietly.
        val r = repo ?: return
        val w = this.week.value ?: return
        try {
            this.week.value = r.submit(w.weekId)
        } catch (e: Exception) {
            this.error.value = this.store.errorText(e)
        }
    }
}
