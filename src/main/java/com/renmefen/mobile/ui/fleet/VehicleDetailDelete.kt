/*
 * Deletes the vehicle, reports the change through markChanged, then pops back; on an Exception it
 * stays on screen showing fleetWriteError's message.
 */
package com.renmefen.mobile.ui.fleet

import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.renmefen.mobile.data.AuthStore

/** Supprime le véhicule puis revient à l'écran précédent. */
internal suspend fun deleteVehicle(
    repo: FleetRepository,
    uuid: String,
    nav: NavController,
    store: AuthStore,
    deleting: MutableState<Boolean>,
    error: MutableState<String?>,
    markChanged: (NavController) -> Unit,
) {
    deleting.value = true
    error.value = null
    try {
        repo.delete(uuid)
        markChanged(nav)
        nav.popBackStack()
    } catch (e: Exception) {
        error.value = fleetWriteError(store, e)
    }
    // Reached after success or after a caught Exception, so the deleting flag is reset in both
    // cases.
    deleting.value = false
}
