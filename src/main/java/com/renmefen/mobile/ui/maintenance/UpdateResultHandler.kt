/*
 * Saves an edited inspection result by launching saveInspectionResult in the given coroutine
 * scope. It forwards the store, the repository, the shared results, the snackbar, the
 * write-disabled and error states, and the completion callback.
 */
package com.renmefen.mobile.ui.maintenance

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class UpdateResultHandler(
    private val repo: MaintenanceRepository?,
    private val scope: CoroutineScope,
    private val store: AuthStore,
    private val result: InspectionResultDto,
    private val results: MutableState<List<InspectionResultDto>>,
    private val snackbar: SnackbarHostState,
    private val writeDisabled: MutableState<Boolean>,
    private val error: MutableState<String?>,
) : (UpdateResultBody, () -> Unit) -> Unit {
    override fun invoke(body: UpdateResultBody, done: () -> Unit) {
        // With no repository the call returns at once, launching nothing and never calling done.
        val r = repo ?: return
        // invoke does not wait for the launched save to complete, so callers learn of completion
        // only through done.
        scope.launch {
            saveInspectionResult(
                store = store,
                dto = result,
                repository = r,
                body = body,
                scope = scope,
                done = done,
                results = results,
                snackbar = snackbar,
                writeDisabled = writeDisabled,
                errorMessage = error,
            )
        }
    }
}
