package com.renmefen.mobile.ui.announcements

import com.renmefen.mobile.data.ApiClient
import com.renmefen.mobile.data.SessionStore

/**
 * Repository — Annonces.
 *
 *  • GET  api/v1/mobile/hr/announcements              → list (page, per_page)
 *  • GET  api/v1/mobile/hr/announcements/{uuid}       → detail
 *  • POST api/v1/mobile/hr/announcements/{uuid}/read  → body { acknowledge: true } ou vide → reçu de lecture
 */
class AnnouncementRepository(private val session: SessionStore.Session) {

    /**
     * Relative path. Each uuid is passed through AnnouncementLogic.safeUuid before it is appended
     * here.
     */
    private val base = "api/v1/mobile/hr/announcements"

    /**
     * The default page is 1, and per_page is always fixed at 20.
     */
    suspend fun list(page: Int = 1): AnnouncementsPage =
        ApiClient.call(session, AnnouncementsPage::class.java, "GET", base, mapOf("page" to "$page", "per_page" to "20"))

    /** Détail d'une annonce. */
    suspend fun show(uuid: String): AnnouncementDto =
        ApiClient.call(session, AnnouncementDto::class.java, "GET", "$base/${AnnouncementLogic.safeUuid(uuid)}")

    /** Reçu de lecture. `acknowledge=false` envoie un corps vide, sans accusé. */
    suspend fun markRead(uuid: String, acknowledge: Boolean): AnnouncementDto =
        ApiClient.call(session, AnnouncementDto::class.java, "POST", "$base/${AnnouncementLogic.safeUuid(uuid)}/read",
            body = if (acknowledge) mapOf("acknowledge" to true) else emptyMap<String, Any>())
}
