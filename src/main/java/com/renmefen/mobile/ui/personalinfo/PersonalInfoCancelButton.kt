/*
 * Renders a text button that cancels one personal-info request by its uuid and then reloads the
 * page through runPersonalInfoLoad. The constructor takes Compose state holders owned by the
 * screen, and the click handler writes to them from a coroutine on the given scope: cancelling is
 * set first and reset last.
 */
package com.renmefen.mobile.ui.personalinfo

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.renmefen.mobile.data.AuthStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PersonalInfoCancelButton(
    private val r: PiRequest,
    private val scope: CoroutineScope,
    private val repo: PersonalInfoRepository?,
    private val store: AuthStore,
    private val cancelling: MutableState<Boolean>,
    private val toCancel: MutableState<PiRequest?>,
    private val error: MutableState<String?>,
    private val page: MutableState<PersonalInfoPage?>,
    private val noEmployee: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke() {
        // Cancels the queued request, then reloads the page whatever the outcome.
        val onClick: () -> Unit = remember(r, scope, repo, store) {
            {
                val uuid = r.uuid
                // A request without a uuid makes the click do nothing, so the button stays
                // enabled.
                if (uuid != null) {
                    cancelling.value = true
                    scope.launch {
                        try {
                            repo?.cancel(uuid)
                            toCancel.value = null
                            runPersonalInfoLoad(repo, store, error, page, noEmployee, loading)
                        } catch (e: Exception) {
                            // toCancel is also cleared on failure, so the failed request is not
                            // kept selected.
                            toCancel.value = null
                            runPersonalInfoLoad(repo, store, error, page, noEmployee, loading)
                            // Set after the reload, which clears the error at its start.
                            error.value = store.errorText(e)
                        }
                        cancelling.value = false
                    }
                }
            }
        }
        // The button is disabled while a cancel is running, which prevents a second cancel of the
        // same uuid.
        val enabled = !cancelling.value

        TextButton(
            onClick = onClick,
            enabled = enabled,
            content = { Text("Hủy") },
        )
    }
}
