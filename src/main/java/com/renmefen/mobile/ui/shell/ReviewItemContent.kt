/*
 * Renders a review list item holding a bulk-approve button and an optional hint text. All state
 * lives in MutableState objects passed in by the caller, so these reads and writes recompose the
 * caller's UI too. A click builds a payload from the current selection and sends it with
 * approveMany inside a coroutine. On success it stores the result messages, clears the selection
 * and reloads the reviews; on failure it stores an error text.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.theme.KrmTheme
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ReviewItemContent(
    private val tx: ReviewTexts,
    private val items: List<InstructionReviewDto>,
    private val repo: JulesReviewsRepository?,
    private val scope: CoroutineScope,
    private val uuid: String,
    private val store: AuthStore,
    private val selectedState: MutableState<Set<String>>,
    private val busyState: MutableState<Boolean>,
    private val messagesState: MutableState<List<String>>,
    private val loadingState: MutableState<Boolean>,
    private val errorState: MutableState<String>,
    private val filterState: MutableState<String>,
    private val data0State: MutableState<InstructionReviewsDto?>,
) {
    /**
     * Reading through the state object lets composition track the value, and assigning triggers
     * recomposition.
     */
    private var selected: Set<String>
        get() = selectedState.value
        set(value) { selectedState.value = value }
    private var busy: Boolean
        get() = busyState.value
        set(value) { busyState.value = value }
    private var messages: List<String>
        get() = messagesState.value
        set(value) { messagesState.value = value }
    private var error: String
        get() = errorState.value
        set(value) { errorState.value = value }

    @Composable
    fun invoke(scopeArg: LazyItemScope) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
            // The label shows a count only when something is selected, e.g. three ids give
            // "Valider la sélection (3)".
            KrmPrimaryButton(
                text = tx.t("approve_many", "Valider la sélection") + if (selected.isEmpty()) "" else " (${selected.size})",
                loading = busy,
                enabled = !busy && ReviewsLogic.approveManyPayload(selected, items) != null,
                onClick = remember(items, repo, scope, uuid, store) {
                    {
                        // This is recomputed on click; a null payload makes the click do nothing.
                        val payload = ReviewsLogic.approveManyPayload(selected, items)
                        // The local copy allows the null check to smart-cast.
                        val repoL = repo
                        if (payload != null && repoL != null) {
                            // This is set before launching so the button immediately shows loading
                            // and disables.
                            busy = true
                            scope.launch {
                                try {
                                    messages = ReviewsLogic.manyMessages(repoL.approveMany(payload))
                                    selected = emptySet()
                                    // The reload runs only after approveMany succeeds.
                                    loadReviews(repoL, uuid, store, loadingState, errorState, filterState, data0State)
                                } catch (e: CancellationException) {
                                    // Cancellation is rethrown so the coroutine still ends as
                                    // cancelled.
                                    throw e
                                } catch (e: Exception) {
                                    error = store.errorText(e)
                                }
                                // This runs after a success or a handled exception.
                                busy = false
                            }
                        }
                    }
                },
            )
            // The hint appears only when the texts contain this key.
            tx.find("selection_hint")?.let { Text(it, color = KrmTheme.Gray.g500, style = KrmTheme.captionFont) }
        }
    }

}
