package com.renmefen.mobile.ui.components

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.OfflineOutbox

/** Retries the media of outbox item [id], ignoring any failure. */
internal suspend fun retryMediaQuietly(store: AuthStore, id: String) {
    // The result is discarded, so the caller never learns whether the retry worked.
    runCatching {
        OfflineOutbox.retryMedia(store.session, id)
    }
}
