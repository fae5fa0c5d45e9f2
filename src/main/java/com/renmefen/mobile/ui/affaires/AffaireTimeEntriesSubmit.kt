/*
 * Submits one time entry for approval, then reloads the list, driving the screen through the
 * passed Compose states.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore

/** Soumet une saisie puis recharge. */
suspend fun submitAffaireTimeEntry(
    entry: ATimeEntry,
    submitRepository: AffaireFieldRepository,
    uuid: String,
    store: AuthStore,
    busyId: MutableState<Long?>,
    error: MutableState<String?>,
    banner: MutableState<String?>,
    loadRepository: AffaireFieldRepository,
    filter: MutableState<String>,
    data: MutableState<ATimeEntries?>,
    loading: MutableState<Boolean>,
) {
    // Marks this entry busy and clears old messages first, so the screen shows only this attempt's
    // outcome.
    busyId.value = entry.id
    error.value = null
    banner.value = null
    try {
        submitRepository.submitTime(uuid, entry.id)
        banner.value = "Saisie soumise pour approbation."
        loadAffaireTimeEntries(loadRepository, uuid, store, error, filter, data, loading)
    } catch (e: Exception) {
        error.value = store.errorText(e)
    }
    // Reached after success or a caught exception, so the busy mark is released either way.
    busyId.value = null
}
