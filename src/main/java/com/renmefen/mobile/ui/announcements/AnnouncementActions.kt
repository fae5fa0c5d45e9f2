package com.renmefen.mobile.ui.announcements

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.ApiCacheBypass
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.SessionStore
import com.renmefen.mobile.ui.components.SensitiveFileOpener
import kotlinx.coroutines.withContext

/** Ouvre une pièce jointe par l'ouvreur de fichiers sensibles ; son message d'échec va dans [error]. */
internal suspend fun downloadAttachment(
    files: SensitiveFileOpener,
    session: SessionStore.Session,
    key: String,
    att: AnnouncementAttachment,
    error: MutableState<String?>,
) {
    files.open(session, key, att.url, att.name, att.mime)?.let { error.value = it }
}

/**
 * Accuse réception de l'annonce [uuid] : reporte l'état de lecture sur [item] et le compteur de
 * non-lues sur le store ; l'échec va dans [error]. [acking] retombe dans tous les cas.
 */
internal suspend fun acknowledgeAnnouncement(
    store: AuthStore,
    repository: AnnouncementRepository,
    uuid: String,
    item: MutableState<AnnouncementDto?>,
    error: MutableState<String?>,
    acking: MutableState<Boolean>,
) {
    try {
        val res = withContext(ApiCacheBypass) { repository.markRead(uuid, true) }
        item.value?.let { item.value = AnnouncementLogic.merge(listOf(it), res).first() }
        res.unreadCount?.let { store.updateUnreadAnnouncements(it) }
    } catch (e: Exception) {
        error.value = store.errorText(e)
    } finally {
        acking.value = false
    }
}
