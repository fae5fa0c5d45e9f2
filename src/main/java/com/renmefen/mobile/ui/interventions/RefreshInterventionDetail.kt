package com.renmefen.mobile.ui.interventions

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore

/**
 * Relecture du détail (pull-to-refresh) : `refreshing` reste levé pendant
 * toute la durée de la relecture.
 */
internal suspend fun refreshInterventionDetail(
    repo: InterventionRepository,
    uuid: String,
    store: AuthStore,
    error: MutableState<String?>,
    detail: MutableState<InterventionDetail?>,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
) {
    // Raised before the load and lowered only after it returns, so the pull-to-refresh indicator
    // covers the whole reload.
    refreshing.value = true
    loadInterventionDetail(repo, uuid, store, error, detail, loading)
    refreshing.value = false
}
