/*
 * Under the saver's mutex, diffs the snapshot against the saver's baseline and writes only the
 * changed tabs, cards, message categories and shortcuts through the store.
 */
package com.renmefen.mobile.ui.shell

import com.renmefen.mobile.data.AuthStore
import kotlinx.coroutines.sync.withLock

internal suspend fun savePreferencesChanges(
    saver: AutoSaver,
    snapshot: PrefsSnapshot,
    store: AuthStore,
) {
    saver.mutex.withLock {
        val changes = snapshot.changedSince(saver.baseline)
        // With no changes, the store is never called.
        if (changes.isEmpty()) return@withLock

        // Save failures are passed on to the caller.
        try {
            store.savePreferences(
                changes.tabs,
                changes.cards,
                changes.messageCategories,
                changes.shortcuts,
            )
        } catch (e: Exception) {
            throw e
        }
    }
}
