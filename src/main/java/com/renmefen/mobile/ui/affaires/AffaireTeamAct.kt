/*
 * Runs one team action against a repository, then reloads the member list, reporting progress
 * through shared busy, error and banner state. If the action throws, the reload and the success
 * banner are both skipped.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.runtime.MutableState

import com.renmefen.mobile.data.AuthStore

// Exécute une action d'équipe puis recharge la liste.
internal class AffaireTeamAct(
    private val block: suspend (AffaireFieldRepository) -> Unit,
    private val blockRepository: AffaireFieldRepository,
    private val done: String,
    private val store: AuthStore,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val banner: MutableState<String?>,
    private val repository: AffaireFieldRepository,
    private val uuid: String,
    private val data: MutableState<AMembers?>,
    private val loading: MutableState<Boolean>,
) {
    /**
     * Must be called from a coroutine, because both the action and the reload suspend.
     */
    suspend fun act() {
        // Clears the previous error and banner first, so only this run's outcome is shown.
        busy.value = true; error.value = null; banner.value = null
        try { block(blockRepository) } catch (e: Exception) {
            // Resets busy before the early return, so a failed action does not leave the sheet
            // stuck busy.
            error.value = store.errorText(e); busy.value = false; return
        }
        // The banner is set to done only if loadTeam returns without throwing.
        try { loadTeam(repository, uuid, store, error, data, loading); banner.value = done }
        catch (e: Exception) { error.value = store.errorText(e) }
        // Reached after a successful reload or a failed reload, so busy is cleared in both cases.
        busy.value = false
    }
}
