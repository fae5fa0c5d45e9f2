/*
 * Runs a caller-supplied repository action for one entry. It uses the same busy, error and banner
 * handling as the single approval. The reload goes through reloadRepo and reloadUuid, which are
 * passed separately from the repo handed to the action.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore

/** Exécute une mutation d'entrée, recharge la liste puis affiche le bandeau. */
internal suspend fun mutate(
    id: Long, block: suspend (AffaireFieldRepository) -> Unit, repo: AffaireFieldRepository, done: String,
    store: AuthStore,
    busyId: MutableState<Long?>, error: MutableState<String?>, banner: MutableState<String?>,
    reloadRepo: AffaireFieldRepository, reloadUuid: String,
    filter: MutableState<String>, data: MutableState<ATimeEntries?>, loading: MutableState<Boolean>,
) {
    // Earlier messages are cleared first, so a new attempt never shows an old banner next to a new
    // error.
    busyId.value = id; error.value = null; banner.value = null
    try {
        block(repo)
        loadAffaireTimeEntries(reloadRepo, reloadUuid, store, error, filter, data, loading)
        // done is shown only after both the action and the reload complete.
        banner.value = done
    } catch (e: Exception) {
        error.value = store.errorText(e)
    }
    busyId.value = null
}
