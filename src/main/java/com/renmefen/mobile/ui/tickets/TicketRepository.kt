package com.renmefen.mobile.ui.tickets

import com.renmefen.mobile.data.ApiClient
import com.renmefen.mobile.data.SessionStore
import com.renmefen.mobile.data.UploadFile

/** CRM Tickets mobile API. */
class TicketRepository(private val session: SessionStore.Session) {

    /**
     * All endpoints below are built from this relative path, so changing it moves every ticket
     * call.
     */
    private val base = "api/v1/mobile/tickets"

    /** Requester ("customer") search. */
    suspend fun searchCustomers(q: String): List<TicketCustomerHit> =
        ApiClient.call<TicketCustomerHits>(
            session, TicketCustomerHits::class.java, "GET", "$base/customers/search",
            mapOf("q" to q), null,
        ).items ?: emptyList()

    /** Contacts for a picked customer, optionally filtered by [q]. */
    suspend fun customerContacts(customer: String, q: String = ""): List<TicketCustomerContact> =
        ApiClient.call<TicketCustomerContacts>(
            session, TicketCustomerContacts::class.java, "GET", "$base/customers/$customer/contacts",
            if (q.isBlank()) emptyMap() else mapOf("q" to q), null,
        ).items ?: emptyList()

    /** Open a new ticket. */
    suspend fun create(
        subject: String,
        description: String,
        priority: String,
        type: String,
        customerId: Long? = null,
        departmentId: Long? = null,
        categoryId: Long? = null,
        contactId: Long? = null,
        requesterName: String? = null,
        requesterEmail: String? = null,
        requesterPhone: String? = null,
    ): TicketCreated =
        ApiClient.call(
            session, TicketCreated::class.java, "POST", base, emptyMap(),
            TicketCreateBody(
                subject = subject,
                description = description,
                priority = priority,
                type = type,
                customerId = customerId,
                departmentId = departmentId,
                categoryId = categoryId,
                contactId = contactId,
                requesterName = requesterName,
                requesterEmail = requesterEmail,
                requesterPhone = requesterPhone,
            ),
        )

    /** Open a new ticket from a pre-built body. */
    suspend fun create(body: TicketCreateBody): TicketCreated =
        ApiClient.call(session, TicketCreated::class.java, "POST", base, emptyMap(), body)

    /** Dropdown values for the ticket form. */
    suspend fun meta(): TicketMeta =
        ApiClient.call(session, TicketMeta::class.java, "GET", "$base/meta", emptyMap(), null)

    /** List tickets with optional filters. */
    suspend fun list(
        status: String? = null,
        priority: String? = null,
        search: String? = null,
        page: Int = 1,
        perPage: Int = 30,
        /** Extra server-side filters (already-correct query keys). */
        extra: Map<String, String> = emptyMap(),
    ): TicketsPage {
        // page and per_page are always sent. Null or blank filters are left out rather than sent
        // as empty values.
        val q = buildMap {
            put("page", page.toString())
            put("per_page", perPage.toString())
            if (!status.isNullOrBlank()) put("status", status)
            if (!priority.isNullOrBlank()) put("priority", priority)
            if (!search.isNullOrBlank()) put("search", search)
            // This runs last, so a key in extra overrides the built-in ones. For example, extra =
            // mapOf("status" to "closed") replaces status = "open".
            putAll(extra)
        }
        return ApiClient.call(session, TicketsPage::class.java, "GET", base, q, null)
    }

    /** Ticket detail. */
    suspend fun detail(id: String): TicketDetail =
        ApiClient.call(session, TicketDetail::class.java, "GET", "$base/$id", emptyMap(), null)

    /** Assignable agents. */
    suspend fun agents(): List<TicketAgent> =
        ApiClient.call<TicketAgents>(
            session, TicketAgents::class.java, "GET", "$base/agents", emptyMap(), null,
        ).agents ?: emptyList()

    /**
     * Reply (or attach a private internal note). Attachments are uploaded as
     * multipart `files[]` alongside the message. Email is only requested when
     * [sendEmail] is true and the reply is public.
     */
    suspend fun reply(
        id: String,
        message: String,
        isPrivate: Boolean,
        files: List<TicketPendingFile>,
        sendEmail: Boolean = false,
    ): TicketReplyResult {
        // Multipart form fields are plain strings, so booleans are sent as "1" or "0". For
        // example, sendEmail = true with isPrivate = true still sends send_email = "0".
        val fields = mapOf(
            "message" to message,
            "is_private" to if (isPrivate) "1" else "0",
            // Private internal notes are never emailed — only ask for email on public replies.
            "send_email" to if (sendEmail && !isPrivate) "1" else "0",
        )
        // Every file shares the field name "files[]" so they arrive as one array. An empty list
        // sends only the text fields.
        val parts = files.map { UploadFile("files[]", it.name, it.bytes, it.mime) }
        return ApiClient.upload(
            session, TicketReplyResult::class.java, "$base/$id/messages", parts, fields,
        )
    }

    /**
     * The status string is sent as given, with no check against the values from meta().
     */
    suspend fun setStatus(id: String, status: String): TicketStatusResult =
        ApiClient.call(
            session, TicketStatusResult::class.java, "POST", "$base/$id/status",
            emptyMap(), mapOf("status" to status),
        )

    /**
     * The priority string is sent as given, with no check against the values from meta().
     */
    suspend fun setPriority(id: String, priority: String): TicketPriorityResult =
        ApiClient.call(
            session, TicketPriorityResult::class.java, "POST", "$base/$id/priority",
            emptyMap(), mapOf("priority" to priority),
        )

    /**
     * A null assignedTo clears the assignee instead of being ignored.
     */
    suspend fun assign(id: String, assignedTo: Long?): TicketAssignResult =
        // Pass null to unassign — must NOT be dropped by the moshi payload
        ApiClient.call(
            session, TicketAssignResult::class.java, "POST", "$base/$id/assign",
            emptyMap(), ApiClient.jsonBodyWithNulls(TicketAssignBody(assignedTo)),
        )

    /**
     * Update any of the ticket form fields. Only the supplied [fields] are sent.
     */
    suspend fun update(id: String, fields: Map<String, Any?>): TicketDetail =
        ApiClient.call(
            session, TicketDetail::class.java, "PATCH", "$base/$id",
            emptyMap(), partialJson(fields),
        )

    /**
     * No response body is parsed. The call only succeeds or fails.
     */
    suspend fun delete(id: String) =
        ApiClient.callVoid(session, "DELETE", "$base/$id")

    /**
     * Both path ids are required. messageId addresses one message within ticket id.
     */
    suspend fun deleteMessage(id: String, messageId: Long) =
        ApiClient.callVoid(session, "DELETE", "$base/$id/messages/$messageId")
}
