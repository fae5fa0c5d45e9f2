package com.renmefen.mobile.data

/** Configuration mémorisée pour la session, si disponible. */
private suspend fun savedConfigFor(s: SessionStore.Session): Pair<ConfigData, Long>? = OfflineReadCache.savedConfig(s)
