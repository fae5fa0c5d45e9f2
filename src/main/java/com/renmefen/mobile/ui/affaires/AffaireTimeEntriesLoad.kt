/*
 * Holds the arguments for loadAffaireTimeEntries, so callers can trigger loading with a bare
 * load() call.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.runtime.MutableState

import com.renmefen.mobile.data.AuthStore

// Charge les heures d'affaire.
internal class AffaireTimeEntriesLoad(
    private val repository: AffaireFieldRepository,
    private val uuid: String,
    private val store: AuthStore,
    private val error: MutableState<String?>,
    private val filter: MutableState<String>,
    private val data: MutableState<ATimeEntries?>,
    private val loading: MutableState<Boolean>,
) {
    /**
     * Suspends, so it must run inside a coroutine.
     */
    suspend fun load() {
        // Forwards every field, including the filter state object, to the parameter of the same
        // name.
        loadAffaireTimeEntries(
            repository = repository, uuid = uuid, store = store,
            error = error, filter = filter, data = data, loading = loading,
        )
    }
}
