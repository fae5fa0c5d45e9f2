/*
 * Runs one finance write in the given scope: it clears the error and banner, marks the screen
 * busy, calls the repository action, reloads every block through load, and only then shows the
 * success banner. Any exception from the action becomes the error text, and no banner is shown.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Écriture finance : [action] sur le dépôt, puis rechargement de tous les blocs et bandeau [ok]. */
internal fun act(
    repo: AffaireFieldRepository, scope: CoroutineScope, busy: MutableState<Boolean>, store: AuthStore,
    error: MutableState<String?>, banner: MutableState<String?>, uuid: String, billingOn: Boolean, subsOn: Boolean,
    schedules: MutableState<List<Schedule>?>, schedulesCan: MutableState<Map<String, Boolean>>,
    schedulesError: MutableState<String?>,
    amendments: MutableState<Amendments?>, amendmentsError: MutableState<String?>,
    billing: MutableState<ABilling?>, subcontracts: MutableState<ASubcontracts?>,
    ok: String, action: suspend AffaireFieldRepository.() -> Unit,
) {
    scope.launch {
        busy.value = true; error.value = null; banner.value = null
        try {
            repo.action()
            // load catches each block's failure itself, so a failed reload still leads to the
            // success banner below.
            load(repo, uuid, store, billingOn, subsOn, schedules, schedulesCan, schedulesError, amendments, amendmentsError, billing, subcontracts)
            banner.value = ok
        } catch (e: Exception) {
            error.value = store.errorText(e)
        }
        // Reached after both success and failure, because the catch does not rethrow.
        busy.value = false
    }
}
