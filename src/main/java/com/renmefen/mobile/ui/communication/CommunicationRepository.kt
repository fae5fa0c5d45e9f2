/*
 * Wraps the mobile communication endpoints for one signed-in session. Each suspend method builds a
 * path under a shared base, plus an optional query map or JSON body, and passes it to
 * ApiClient.call, typed to the expected result class. Optional filters are added only when they
 * are non-null and non-blank, so blank input leaves a parameter out instead of sending an empty
 * value. Compose is the one method that goes through sendWithMailAttachments, so that attachments
 * travel with the fields. The methods share no state besides the session and the base path, so
 * they can be called in any order.
 */
package com.renmefen.mobile.ui.communication

import com.renmefen.mobile.data.ApiClient
import com.renmefen.mobile.data.ApiException
import com.renmefen.mobile.data.SessionStore
import com.renmefen.mobile.ui.components.MailAttachmentItem
import com.renmefen.mobile.ui.components.sendWithMailAttachments

class CommunicationRepository(private val session: SessionStore.Session) {
    /**
     * Relative path that every endpoint below is appended to.
     */
    private val base = "api/v1/mobile/communication"

    suspend fun accounts() = ApiClient.call<MailAccounts>(session, "GET", "$base/accounts")

    suspend fun toggleAccount(id: Long, field: String, value: Boolean) =
        ApiClient.call<MailToggleResult>(session, "POST", "$base/accounts/$id/toggle", body = mapOf("field" to field, "value" to value))

    suspend fun sync() = ApiClient.call<MailSyncResult>(session, "POST", "$base/sync")

    suspend fun folders() = ApiClient.call<MailFolders>(session, "GET", "$base/folders")

    /**
     * Page size is fixed at 30. The extra map is merged last, so its keys replace earlier ones.
     * For example, an extra of per_page=50 overrides 30, and an extra folder key overrides the
     * folder argument.
     */
    suspend fun inbox(folder: String?, unread: Boolean, search: String?, page: Int, extra: Map<String, String> = emptyMap()): MailInbox {
        val q = mutableMapOf("page" to page.toString(), "per_page" to "30")
        if (!folder.isNullOrBlank()) q["folder"] = folder
        if (unread) q["unread"] = "1"
        if (!search.isNullOrBlank()) q["search"] = search
        q.putAll(extra)
        return ApiClient.call(session, "GET", "$base/inbox", q)
    }

    /**
     * The folder is sent only for the "folder" action, and a null folder becomes an empty string.
     * Any other action ignores the folder argument.
     */
    suspend fun bulk(uuids: List<String>, action: String, folder: String? = null): MailBulkResult {
        val body = mutableMapOf<String, Any?>("uuids" to uuids, "action" to action)
        if (action == "folder") body["folder"] = folder ?: ""
        return ApiClient.call(session, "POST", "$base/inbox/bulk", body = body)
    }

    suspend fun show(uuid: String) = ApiClient.call<MailDetail>(session, "GET", "$base/inbox/$uuid")

    /**
     * Sends images=1 only when images is true. Otherwise the request carries no query at all.
     */
    suspend fun body(uuid: String, images: Boolean = false): MailBody =
        ApiClient.call(session, "GET", "$base/inbox/$uuid/body", if (images) mapOf("images" to "1") else emptyMap())

    suspend fun markRead(uuid: String, read: Boolean) =
        ApiClient.call<MailReadResult>(session, "POST", "$base/inbox/$uuid/read", body = mapOf("read" to read))

    suspend fun refile(uuid: String, folder: String) =
        ApiClient.call<MailRefileResult>(session, "POST", "$base/inbox/$uuid/refile", body = nullableJson(mapOf("folder" to folder)))

    /**
     * Uses the same refile endpoint as refile, but sends use_ai instead of a folder name.
     */
    suspend fun refileWithAi(uuid: String) =
        ApiClient.call<MailRefileResult>(session, "POST", "$base/inbox/$uuid/refile", body = mapOf("use_ai" to true))

    /**
     * The instruction key is left out when the instruction is null or blank, so only the tone is
     * sent.
     */
    suspend fun suggestReply(uuid: String, tone: String, instruction: String?) =
        ApiClient.call<MailReply>(session, "POST", "$base/inbox/$uuid/suggest-reply",
            body = mutableMapOf<String, Any?>("tone" to tone).apply { instruction?.takeIf { it.isNotBlank() }?.let { put("instruction", it) } })

    /**
     * A response with no results list yields an empty list rather than null.
     */
    suspend fun linkable(kind: String, q: String): List<LinkableHit> {
        val res = ApiClient.call<LinkableResults>(session, "GET", "$base/linkable", mapOf("kind" to kind, "q" to q))
        return res.results ?: emptyList()
    }

    suspend fun link(uuid: String, kind: String, id: Long) =
        ApiClient.call<MailLinksResult>(session, "POST", "$base/inbox/$uuid/link", body = mapOf("kind" to kind, "id" to id))

    suspend fun unlink(uuid: String, linkId: Long) =
        ApiClient.call<MailLinksResult>(session, "POST", "$base/inbox/$uuid/unlink", body = mapOf("link_id" to linkId))

    /**
     * to_name and cc are sent only when non-blank. reply_to_uuid and forward_uuid are sent
     * whenever they are non-null, even if blank. Only the first element of the pair from
     * sendWithMailAttachments is returned, and it may be null.
     */
    @Throws(ApiException::class)
    suspend fun compose(to: String, toName: String?, cc: String?, subject: String, body: String,
                        attachments: List<MailAttachmentItem> = emptyList(),
                        replyToUuid: String? = null, forwardUuid: String? = null): ComposeResult? {
        val fields = mutableMapOf<String, Any?>("to_address" to to, "subject" to subject, "body_text" to body)
        toName?.takeIf { it.isNotBlank() }?.let { fields["to_name"] = it }
        cc?.takeIf { it.isNotBlank() }?.let { fields["cc"] = it }
        if (replyToUuid != null) fields["reply_to_uuid"] = replyToUuid
        if (forwardUuid != null) fields["forward_uuid"] = forwardUuid
        return sendWithMailAttachments<ComposeResult>(session, ComposeResult::class.java, "$base/drafts/compose", fields, attachments).first
    }

    suspend fun drafts(status: String, page: Int) = ApiClient.call<MailDraftsPage>(session, "GET", "$base/drafts",
        mapOf("status" to status, "page" to page.toString(), "per_page" to "30"))

    suspend fun draft(id: Long) = ApiClient.call<MailDraftDetail>(session, "GET", "$base/drafts/$id")

    /**
     * A null subject or body is omitted, but an empty string is still sent. The note is sent only
     * when non-blank. If all three are absent, the body is an empty map.
     */
    suspend fun approve(id: Long, subject: String?, body: String?, note: String?): DraftActionResult {
        val b = mutableMapOf<String, Any?>()
        if (subject != null) b["subject"] = subject
        if (body != null) b["body_text"] = body
        note?.takeIf { it.isNotBlank() }?.let { b["note"] = it }
        return ApiClient.call(session, "POST", "$base/drafts/$id/approve", body = b)
    }

    /**
     * A blank or null note leaves the request body as an empty map.
     */
    suspend fun reject(id: Long, note: String?): DraftActionResult {
        val b = mutableMapOf<String, Any?>()
        note?.takeIf { it.isNotBlank() }?.let { b["note"] = it }
        return ApiClient.call(session, "POST", "$base/drafts/$id/reject", body = b)
    }

    /**
     * Same filter rule as inbox, with a fixed page size of 30, but there is no extra map to
     * override it.
     */
    suspend fun campaigns(status: String?, search: String?, page: Int): CampaignsPage {
        val q = mutableMapOf("page" to page.toString(), "per_page" to "30")
        if (!status.isNullOrBlank()) q["status"] = status
        if (!search.isNullOrBlank()) q["search"] = search
        return ApiClient.call(session, "GET", "$base/campaigns", q)
    }

    suspend fun campaign(uuid: String) = ApiClient.call<CampaignDetail>(session, "GET", "$base/campaigns/$uuid")
}
