/*
 * Wraps draft-sheet actions so the sheet shows progress and errors. Extension properties forward
 * reads and writes to each MutableState's value, and draftSheetRun uses the busy and error ones
 * around a suspend repository call launched in the caller's scope.
 */
package com.renmefen.mobile.ui.communication

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// State accessors for the draft sheet's fields.
private var MutableState<MailDraftDetail?>.draft: MailDraftDetail?
    get() = value
    set(v) {
        // Writing value goes straight to the MutableState, so Compose readers of that state
        // recompose.
        value = v
    }

private var MutableState<String>.subject: String
    get() = value
    set(v) {
        value = v
    }

private var MutableState<String>.body: String
    get() = value
    set(v) {
        value = v
    }

private var MutableState<String>.note: String
    get() = value
    set(v) {
        value = v
    }

private var MutableState<Boolean>.busy: Boolean
    get() = value
    set(v) {
        value = v
    }

private var MutableState<String?>.error: String?
    get() = value
    set(v) {
        value = v
    }

private var MutableState<Boolean>.confirmSend: Boolean
    get() = value
    set(v) {
        value = v
    }

private var MutableState<Boolean>.rejecting: Boolean
    get() = value
    set(v) {
        value = v
    }

// Runs a draft action in a coroutine, flags the sheet busy meanwhile and reports the outcome.
internal fun draftSheetRun(
    repo: CommunicationRepository?,
    scope: CoroutineScope,
    onDone: (String) -> Unit,
    store: AuthStore,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    block: suspend (CommunicationRepository) -> Unit,
    msg: String,
) {
    // A null repository returns before launching, leaving busy, error and onDone untouched.
    val r = repo ?: return
    scope.launch {
        busy.busy = true; error.error = null
        // onDone only runs after block returns normally. A thrown Exception skips it and becomes
        // the sheet's error text through store.errorText.
        try { block(r); onDone(msg) } catch (e: Exception) { error.error = store.errorText(e) }
        // Reached after success or a caught Exception, so the busy flag clears either way.
        busy.busy = false
    }
}
