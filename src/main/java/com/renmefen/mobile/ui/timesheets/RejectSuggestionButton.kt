/*
 * Renders a Reject text button for one suggestion; tapping it clears the rejecting state, then
 * launches RejectSuggestion in the given scope so the server call runs outside composition.
 */
package com.renmefen.mobile.ui.timesheets

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.renmefen.mobile.data.AuthStore

import kotlinx.coroutines.launch

internal class RejectSuggestionButton(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val repo: TimesheetRepository?,
    private val suggestion: TsSuggestion,
    private val store: AuthStore,
    private val rejecting: MutableState<TsSuggestion?>,
    private val suggestions: MutableState<List<TsSuggestion>>,
    private val error: MutableState<String?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Remembered keyed on scope, repository, suggestion and store; the three state holders are
        // captured from the composition that created the lambda.
        TextButton(onClick = remember<() -> Unit>(this.scope, this.repo, this.suggestion, this.store) {
            {
                this.rejecting.value = null
                this.scope.launch(block = RejectSuggestion(this.repo, this.suggestion, this.store, this.suggestions, this.error))
            }
        }) {
            Text("Reject")
        }
    }
}
