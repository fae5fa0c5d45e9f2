package com.renmefen.mobile.ui.shell

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.renmefen.mobile.data.AuthStore

/**
 * Mutation de l'épinglage partagée et anti-doublon.
 *
 * - [busyKey] : "type:ref" de l'épinglage en cours, null sinon. Une seule
 *   mutation à la fois : un second toggle est ignoré tant que la première
 *   n'a pas répondu.
 * - Plafond de 12 : l'ajout d'une épingle nouvelle est bloqué à 12 (retirer
 *   reste toujours permis).
 */
private class PinToggler(
    private val store: AuthStore,
    private val snackbar: SnackbarHostState,
) {
    /**
     * Holds the "type:ref" key of the pending mutation, or null when idle. Any non-null value
     * makes toggle return at once.
     */
    var busyKey by mutableStateOf<String?>(null)

    suspend fun toggle(type: String, ref: String) {
        val key = "$type:$ref"
        if (busyKey != null) return // anti double-toggle
        // Épingle nouvelle + plafond atteint → bloqué.
        if (!store.isPinned(type, ref) && store.shortcuts.size >= 12) {
            snackbar.showSnackbar("Maximum 12 accès rapides : retirez-en un avant d'en ajouter.")
            return
        }
        // Set before the suspending call so a tap during the request is ignored.
        busyKey = key
        try {
            val nowPinned = store.toggleShortcut(type, ref)
            snackbar.showSnackbar(if (nowPinned) "Épinglé sur l'accueil" else "Retiré de l'accueil")
        } catch (e: Exception) {
            // Errors are only reported here, so busyKey is still cleared below.
            snackbar.showSnackbar(store.errorText(e))
        }
        busyKey = null
    }
}
