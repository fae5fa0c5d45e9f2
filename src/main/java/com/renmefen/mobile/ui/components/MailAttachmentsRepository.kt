package com.renmefen.mobile.ui.components

import com.renmefen.mobile.data.ApiClient
import com.renmefen.mobile.data.SessionStore

/**
 * Lists the mail-attachment picker sources for the signed-in [session].
 *
 * The optional [kind] / [q] / [customer] params are sent as query filters;
 * a blank [q] is left out. Results are limited to 30 entries.
 */
class MailAttachmentsRepository(private val session: SessionStore.Session) {
    suspend fun sources(kind: String? = null, q: String? = null, customer: String? = null): MailAttachmentSources {
        val query = buildMap {
            kind?.let { put("kind", it) }
            // A null or whitespace-only query is left out rather than sent empty, and surrounding
            // spaces are trimmed.
            q?.trim()?.takeIf { it.isNotEmpty() }?.let { put("q", it) }
            customer?.let { put("customer", it) }
            // The limit is sent on every call, even with no filters.
            put("limit", "30")
        }
        return ApiClient.call(session, MailAttachmentSources::class.java, "GET", "api/v1/mobile/mail-attachments/sources", query, null)
    }
}
