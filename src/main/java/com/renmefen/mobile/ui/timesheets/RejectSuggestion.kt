/*
 * Rejects one suggestion on the server and, only if that call returns, removes it from the shared
 * list; any exception instead sets the error state from the store's text.
 */
package com.renmefen.mobile.ui.timesheets

import androidx.compose.runtime.MutableState

import com.renmefen.mobile.data.AuthStore

import kotlinx.coroutines.CoroutineScope

internal class RejectSuggestion(private val repository: TimesheetRepository?, private val suggestion: TsSuggestion, private val store: AuthStore, private val suggestions: MutableState<List<TsSuggestion>>, private val error: MutableState<String?>) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Null repository: no request, no list change, no error.
        val r = repository ?: return
        try {
            r.rejectSuggestion(suggestion.id)
            this.suggestions.value = this.suggestions.value.filter { it.id != suggestion.id }
        } catch (e: Exception) {
            this.error.value = this.store.errorText(e)
        }
    }
}
