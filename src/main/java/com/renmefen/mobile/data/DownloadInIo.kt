package com.renmefen.mobile.data

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Télécharge un binaire authentifié hors thread principal. OkHttp est synchrone ici
 * ([downloadBody] exécute et consomme le corps).
 */
internal suspend fun downloadInIo(session: SessionStore.Session, url: String, dest: File): Long? =
    withContext(Dispatchers.IO) { downloadBody(session, url, dest) }
