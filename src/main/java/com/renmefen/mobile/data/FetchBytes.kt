package com.renmefen.mobile.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Télécharge les octets de [url] en s’exécutant sur [Dispatchers.IO].
 */
suspend fun ApiClient.fetchBytes(session: SessionStore.Session, url: String): ByteArray =
    withContext(Dispatchers.IO) { fetchBytesBody(session, url) }
