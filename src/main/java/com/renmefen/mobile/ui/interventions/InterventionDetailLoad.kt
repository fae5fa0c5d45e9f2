/*
 * Fetches an intervention's detail from the repository and writes the outcome into Compose states
 * for loading, error and detail, while the private class only binds those arguments into a
 * no-argument suspend call.
 */
package com.renmefen.mobile.ui.interventions

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore

// Coroutine body that (re)loads the intervention detail into the screen state.
private class InterventionDetailLoad(
    private val repo: InterventionRepository,
    private val uuid: String,
    private val store: AuthStore,
    private val errorState: MutableState<String?>,
    private val detailState: MutableState<InterventionDetail?>,
    private val loadingState: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        loadInterventionDetail(repo, uuid, store, errorState, detailState, loadingState)
    }
}

/** Charge le détail de l'intervention dans l'état de l'écran. */
internal suspend fun loadInterventionDetail(
    repo: InterventionRepository, uuid: String, store: AuthStore, error: MutableState<String?>,
    detail: MutableState<InterventionDetail?>, loading: MutableState<Boolean>,
) {
    loading.value = true
    error.value = null
    try {
        // The detail is assigned only on success, so a failed reload keeps the previously shown
        // detail on screen while the error is set.
        detail.value = repo.show(uuid)
    } catch (e: Exception) {
        error.value = store.errorText(e)
    }
    loading.value = false
}
