/*
 * Ends an auto-save effect by stopping its delayed job and then saving any snapshot that is still
 * pending.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.viewModelScope

import com.renmefen.mobile.data.AuthStore

import kotlinx.coroutines.launch

internal class AutoSaverDisposable(private val saver: AutoSaver, private val store: AuthStore) : DisposableEffectResult {
    override fun dispose() {
        // The job is cancelled first, and the flush below runs in viewModelScope, which outlives
        // the composition; runCatching discards any failure.
        saver.job?.cancel()
        // Flush any save still waiting when the screen leaves composition.
        saver.pending?.let { snapshot ->
            store.viewModelScope.launch { runCatching { savePreferencesChanges(saver, snapshot, store) } }
        }
    }
}
