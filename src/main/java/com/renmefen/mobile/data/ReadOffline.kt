/*
 * Looks up this session and URL's body through OfflineReadCache.onOffline.
 */
package com.renmefen.mobile.data

internal fun readOffline(session: SessionStore.Session, url: String): String? = OfflineReadCache.onOffline(session, url)
