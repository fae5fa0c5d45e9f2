/*
 * Approves a single time entry, then reloads the entry list. While the call runs, busyId holds
 * that entry's id. Any exception is turned into text by the store and put in error, and busyId is
 * cleared either way.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore

internal suspend fun approve(
    e: ATimeEntry, repo: AffaireFieldRepository, uuid: String, store: AuthStore,
    busyId: MutableState<Long?>, error: MutableState<String?>, banner: MutableState<String?>,
    reloadRepo: AffaireFieldRepository, filter: MutableState<String>,
    data: MutableState<ATimeEntries?>, loading: MutableState<Boolean>,
) {
    busyId.value = e.id; error.value = null; banner.value = null
    try {
        repo.approveTime(uuid, e.id)
        // The banner is set only if both the approval and this reload return without throwing.
        // Otherwise the catch leaves banner null and fills error.
        loadAffaireTimeEntries(reloadRepo, uuid, store, error, filter, data, loading)
        banner.value = "Heures approuvées."
    } catch (x: Exception) {
        error.value = store.errorText(x)
    }
    busyId.value = null
}
