package com.renmefen.mobile.ui.fleet

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore

/** Charge la fiche du véhicule en tâche de fond, met à jour les états. */
internal suspend fun loadVehicleDetail(
    repo: FleetRepository,
    uuid: String,
    store: AuthStore,
    error: MutableState<String?>,
    detail: MutableState<VehicleDetail?>,
    loading: MutableState<Boolean>,
) {
    loading.value = true
    // A previous error is cleared before loading, so a stale banner never outlives a new attempt.
    error.value = null
    runCatching { repo.show(uuid) }
        .onSuccess { detail.value = it }
        // Ne jamais afficher un écran vide muet : message d'erreur.
        .onFailure { error.value = store.errorText(it) }
    // This is reached after both outcomes. On failure, any detail already shown is kept.
    loading.value = false
}
