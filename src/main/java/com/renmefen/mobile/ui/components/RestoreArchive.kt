/*
 * Restores one archived row through the API and then refreshes the archive list; load performs the
 * GET that fills page. restoreArchive keeps busy true for the whole sequence and reloads before
 * showing a snackbar that offers to open the restored entity.
 */
package com.renmefen.mobile.ui.components

import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

import com.renmefen.mobile.data.ApiClient
import com.renmefen.mobile.data.SessionStore

/** Désarchive le [row] puis propose d'ouvrir l'entité restaurée. */
private suspend fun restoreArchive(
    s: SessionStore.Session,
    apiPath: String,
    row: ArchiveRow,
    snackbar: SnackbarHostState,
    nav: NavController,
    openRoute: (String) -> String,
    busy: MutableState<Boolean>,
    session: SessionStore.Session,
    page: MutableState<ArchivePage?>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    query: MutableState<String>,
) {
    // Cleared in finally, so busy resets on success and on failure alike.
    busy.value = true
    try {
        val ok = ApiClient.callAck(s, "POST", "$apiPath/${row.uuid}/restore")
        // Runs before the snackbar because showSnackbar suspends until it is dismissed; load
        // catches its own errors, so a failed refresh never reaches the catch below.
        load(session, apiPath, page, loading, error, query)
        val message = ok.message ?: "Restauré."
        val action = snackbar.showSnackbar(message, actionLabel = "Ouvrir")
        // Navigation happens only when the action is tapped, not on dismissal or timeout.
        if (action == SnackbarResult.ActionPerformed) {
            nav.navigate(openRoute(row.uuid))
        }
    } catch (e: Exception) {
        // Reached when the restore call throws; the list is then not reloaded.
        snackbar.showSnackbar(e.message ?: "Restauration impossible.")
    } finally {
        busy.value = false
    }
}

/** Recharge la page d'archives de [apiPath] pour [query] (sans filtre si vide). */
private suspend fun load(
    session: SessionStore.Session,
    apiPath: String,
    page: MutableState<ArchivePage?>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    query: MutableState<String>,
) {
    // The spinner flag is raised only when no page exists yet, so later reloads keep showing the
    // old page.
    loading.value = page.value == null
    error.value = null
    try {
        // A blank query such as "  " sends no parameters; otherwise the value is sent trimmed as
        // "q".
        val params = if (query.value.isBlank()) emptyMap() else mapOf("q" to query.value.trim())
        page.value = ApiClient.call<ArchivePage>(session, "GET", "$apiPath/archived", params)
    } catch (e: Exception) {
        // The previous page is kept on failure.
        error.value = e.message ?: "Archives indisponibles."
    } finally { loading.value = false }
}
