package com.renmefen.mobile.ui.components

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.OfflineOutbox

/** Resolves outbox item [id] with "keep mine", ignoring any failure. */
internal suspend fun keepMineQuietly(store: AuthStore, id: String) {
    // The result is discarded, so the caller never learns whether it succeeded.
    runCatching {
        OfflineOutbox.keepMine(store.session, id)
    }
}
