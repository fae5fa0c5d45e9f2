/*
 * Wraps the leave endpoints for one session. Each method sends a request through ApiClient under a
 * shared base path and decodes the reply as a page or a single LeaveItem. Multipart uploads build
 * their file parts with LeaveJustification.parts.
 */
package com.renmefen.mobile.ui.leaves

import com.renmefen.mobile.data.ApiClient
import com.renmefen.mobile.data.SessionStore
import com.renmefen.mobile.ui.components.PickedFile

/** Accès API « Mes congés » (/mobile/hr/leaves). */
class LeaveRepository(private val session: SessionStore.Session) {

    /**
     * Relative path that every endpoint below extends; for example, cancel(7) posts to
     * api/v1/mobile/hr/leaves/7/cancel.
     */
    private val base = "api/v1/mobile/hr/leaves"

    /**
     * The page size is fixed at 40, and both query values go as strings.
     */
    suspend fun mine(page: Int = 1): LeavesPage =
        ApiClient.call(session, LeavesPage::class.java, "GET", "$base/mine", query = mapOf("page" to page.toString(), "per_page" to "40"))

    suspend fun create(body: LeaveCreateBody): LeaveItem =
        ApiClient.call(session, LeaveItem::class.java, "POST", base, body = body)

    suspend fun cancel(id: Long): LeaveItem =
        ApiClient.call(session, LeaveItem::class.java, "POST", "$base/$id/cancel")

    /** Création avec pièces jointes (multipart). [fields] = clés backend + valeurs scalaires. */
    suspend fun createWithFiles(fields: Map<String, String>, files: List<PickedFile>): LeaveItem =
        ApiClient.upload(session, LeaveItem::class.java, base, LeaveJustification.parts(files), fields = fields)

    /**
     * Sends only the file parts, with no scalar fields, to this leave's attachments path.
     */
    suspend fun addAttachments(id: Long, files: List<PickedFile>): LeaveItem =
        ApiClient.upload(session, LeaveItem::class.java, "$base/$id/attachments", LeaveJustification.parts(files))

    suspend fun removeAttachment(id: Long, attId: Long): LeaveItem =
        ApiClient.call(session, LeaveItem::class.java, "DELETE", "$base/$id/attachments/$attId")
}
