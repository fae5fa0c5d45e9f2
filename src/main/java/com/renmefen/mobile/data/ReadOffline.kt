package com.renmefen.mobile.data

/**
 * Nullable result comes straight from OfflineReadCache.onOffline.
 */
private fun readOffline(session: SessionStore.Session, url: String): String? = OfflineReadCache.onOffline(session, url)
