package com.renmefen.mobile.data

/** Préchargement après une config fraîche : libellés des énumérations de la session. */
internal suspend fun prefetchForSession(s: SessionStore.Session) {
    KrmEnums.ensure(s)
}
