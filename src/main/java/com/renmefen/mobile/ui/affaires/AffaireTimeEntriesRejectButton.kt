/*
 * Sends a rejection of one time entry with the typed note, then reloads the list and shows a
 * banner. rejecting is cleared before the coroutine starts, so the selection ends at once even
 * when repo is null and nothing is sent.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun AffaireTimeEntriesRejectButton(
    repo: AffaireFieldRepository?,
    scope: CoroutineScope,
    e: ATimeEntry,
    uuid: String,
    note: MutableState<String>,
    store: AuthStore,
    rejecting: MutableState<ATimeEntry?>,
    busyId: MutableState<Long?>,
    error: MutableState<String?>,
    filter: MutableState<String>,
    data: MutableState<ATimeEntries?>,
    loading: MutableState<Boolean>,
    banner: MutableState<String?>,
) {
    // The button stays disabled until the note has non-whitespace text; the note is also trimmed
    // before it is sent.
    TextButton(
        enabled = note.value.isNotBlank(),
        onClick = {
            val r = repo
            rejecting.value = null
            if (r != null) scope.launch {
                busyId.value = e.id; error.value = null
                // The banner is set only when both the reject and the reload succeed; an exception
                // from either goes to error through store.errorText instead.
                try { r.rejectTime(uuid, e.id, note.value.trim()); loadAffaireTimeEntries(r, uuid, store, error, filter, data, loading); banner.value = "Heures refusées." }
                catch (x: Exception) { error.value = store.errorText(x) }
                // This runs after success or after a caught failure, so the busy marker for e.id
                // is cleared either way.
                busyId.value = null
            }
        },
    ) { Text("Refuser") }
}
