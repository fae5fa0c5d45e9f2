package com.renmefen.mobile.ui.affaires

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore

/** Détache une pièce jointe de l'événement et met à jour la liste des fichiers. */
internal suspend fun removeAttachment(
    repository: AffaireFieldRepository,
    uuid: String,
    eventId: Long,
    mu: String,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    files: MutableState<List<AAttachment>?>,
    store: AuthStore,
) {
    busy.value = true
    error.value = null
    try {
        // The list is replaced by the repository's result; on failure it keeps its previous value.
        files.value = repository.removeEventAttachment(uuid, eventId, mu)
    } catch (e: Exception) {
        e.eventSheetFail(store, error)
    }
    // Reached after success or failure, so detach buttons reappear.
    busy.value = false
}
