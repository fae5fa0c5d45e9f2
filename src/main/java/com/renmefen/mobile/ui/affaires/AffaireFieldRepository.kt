/*
 * Wraps the mobile Affaires endpoints for one session: each method builds a path under the shared
 * base prefix and hands the HTTP verb, an optional body or query, and a response class to
 * ApiClient. The only state is the session and the base path, so the calls are independent of one
 * another. Ids for receptions, reserves, schedules, time entries and members are the ones the
 * matching list methods return. Null arguments are left out of bodies, not sent as null. Requests
 * that carry a photo or file go through ApiClient.upload with text fields from formFields; the
 * rest send their map directly.
 */
package com.renmefen.mobile.ui.affaires

import com.renmefen.mobile.data.ApiClient
import com.renmefen.mobile.data.SessionStore
import com.renmefen.mobile.data.UploadFile

/** On-site employee operations for Affaires. */
class AffaireFieldRepository(private val session: SessionStore.Session) {

    /**
     * Relative prefix shared by every path below; the two search methods append "users/search" or
     * "documents/search" to it directly, with no affaire uuid.
     */
    private val base = "api/v1/mobile/affaires"

    /** PDF du chantier. */
    suspend fun pdf(uuid: String): ByteArray =
        ApiClient.getBytes(session, "$base/$uuid/pdf", accept = "application/pdf, */*;q=0.8")

    /**
     * Returns the materials list as the MatGrouped response type; MatCategories below comes from a
     * separate sub-route.
     */
    suspend fun materials(uuid: String): MatGrouped =
        ApiClient.call(session, MatGrouped::class.java, "GET", "$base/$uuid/materials")

    suspend fun materialCategories(uuid: String): MatCategories =
        ApiClient.call(session, MatCategories::class.java, "GET", "$base/$uuid/materials/categories")

    /** Convertit les champs non nuls en texte pour un formulaire multipart. */
    private fun formFields(fields: Map<String, Any?>): Map<String, String> =
        fields.filterValues { it != null }.mapValues { (_, v) ->
            when (v) {
                is Boolean -> if (v) "1" else "0"
                is Double -> if (v % 1.0 == 0.0) v.toLong().toString() else v.toString()
                else -> v.toString()
            }
        }

    /**
     * Chooses the transport by photo: with one, the fields go multipart after formFields turns
     * them into text (true becomes "1", 2.0 becomes "2", 2.5 stays "2.5"); without one, the
     * non-null values are sent as given, with no text conversion.
     */
    suspend fun addMaterial(uuid: String, fields: Map<String, Any?>, photo: UploadFile? = null) {
        // The upload result is typed as Any and dropped, so the caller gets Unit on either branch.
        if (photo != null) ApiClient.upload<Any>(
            session, Any::class.java, "$base/$uuid/materials", listOf(photo), formFields(fields),
        ) else ApiClient.callVoid(session, "POST", "$base/$uuid/materials", fields.filterValues { it != null })
    }

    /**
     * Each price or quantity is optional; a null argument leaves its key out of the body instead
     * of sending null.
     */
    suspend fun validateMaterial(uuid: String, id: Long, quantity: Double?, sellPrice: Double?, costPrice: Double?) =
        ApiClient.callVoid(session, "PATCH", "$base/$uuid/materials/$id/validate", buildMap {
            if (quantity != null) put("quantity", quantity)
            if (sellPrice != null) put("sell_price", sellPrice)
            if (costPrice != null) put("cost_price", costPrice)
        })

    /**
     * Rejection takes no body; only the material id in the path picks the target.
     */
    suspend fun rejectMaterial(uuid: String, id: Long) =
        ApiClient.callVoid(session, "PATCH", "$base/$uuid/materials/$id/reject")

    suspend fun deleteMaterial(uuid: String, id: Long) =
        ApiClient.callVoid(session, "DELETE", "$base/$uuid/materials/$id")

    // ── Receptions / PV + réserves ──────────────────────────────────────────
    suspend fun receptions(uuid: String): Receptions =
        ApiClient.call(session, Receptions::class.java, "GET", "$base/$uuid/receptions")

    /**
     * Type and date are always sent; attendees and notes are added only when non-null, so the body
     * has two to four keys.
     */
    suspend fun addReception(uuid: String, type: String, date: String,
                             attendees: String?, notes: String?): ReceptionResponse =
        ApiClient.call(session, ReceptionResponse::class.java, "POST", "$base/$uuid/receptions",
            body = buildMap<String, Any> {
                put("type", type); put("reception_date", date)
                attendees?.let { put("attendees", it) }; notes?.let { put("notes", it) }
            })

    /**
     * Returns the server's ReceptionResponse for the signed reception.
     */
    suspend fun signReception(uuid: String, id: Long): ReceptionResponse =
        ApiClient.call(session, ReceptionResponse::class.java, "POST", "$base/$uuid/receptions/$id/sign")

    /**
     * Same photo-or-not switch as addMaterial, but the field map is already non-null by
     * construction, so no filterValues is needed.
     */
    suspend fun addReserve(uuid: String, receptionId: Long, label: String, description: String?,
                           severity: String, dueDate: String?,
                           photo: UploadFile? = null) {
        // Label and severity are required; the let blocks add description and due_date only when
        // present.
        val fields = buildMap<String, Any> {
            put("label", label); put("severity", severity)
            description?.let { put("description", it) }
            dueDate?.let { put("due_date", it) }
        }
        // Reserves sit under their reception, so both the affaire uuid and receptionId go into the
        // path.
        val path = "$base/$uuid/receptions/$receptionId/reserves"
        if (photo != null)
            // Multipart needs every value as text, hence formFields even though no value here is
            // null.
            ApiClient.upload<Any>(session, Any::class.java, path, listOf(photo), formFields(fields))
        else ApiClient.callVoid(session, "POST", path, fields)
    }

    suspend fun deleteReception(uuid: String, id: Long) =
        ApiClient.callVoid(session, "DELETE", "$base/$uuid/receptions/$id")

    /**
     * Deletes a reserve addressed through its parent reception, as addReserve does.
     */
    suspend fun deleteReserve(uuid: String, receptionId: Long, reserveId: Long) =
        ApiClient.callVoid(session, "DELETE", "$base/$uuid/receptions/$receptionId/reserves/$reserveId")

    /**
     * Partial update: null entries are filtered out, so only the keys present in fields reach the
     * server.
     */
    suspend fun updateTimeEntry(uuid: String, id: Long, fields: Map<String, Any?>) =
        ApiClient.callVoid(session, "PATCH", "$base/$uuid/time-entries/$id",
            fields.filterValues { it != null })

    suspend fun deleteTimeEntry(uuid: String, id: Long) =
        ApiClient.callVoid(session, "DELETE", "$base/$uuid/time-entries/$id")

    /**
     * POST with no body; the schedule id in the path selects what to invoice.
     */
    suspend fun invoiceSchedule(uuid: String, id: Long): AInvoiceResult =
        ApiClient.call(session, AInvoiceResult::class.java, "POST",
            "$base/$uuid/payment-schedules/$id/invoice")

    suspend fun billing(uuid: String): ABilling =
        ApiClient.call(session, ABilling::class.java, "GET", "$base/$uuid/billing")

    /**
     * Sends all ids in a single list under "ids"; an empty list is still sent as-is.
     */
    suspend fun bulkApproveTime(uuid: String, ids: List<Long>): ABulkApprove =
        ApiClient.call(session, ABulkApprove::class.java, "POST",
            "$base/$uuid/time-entries/approve", body = mapOf("ids" to ids))

    /**
     * Lists the affaire's agenda events; the event ids used by the attachment and event methods
     * below are passed in by the caller.
     */
    suspend fun agendaEvents(uuid: String): AEvents =
        ApiClient.call(session, AEvents::class.java, "GET", "$base/$uuid/agenda-events")

    /** Pièces jointes d'un RDV de chantier (liste). */
    suspend fun eventAttachments(uuid: String, eventId: Long): List<AAttachment> =
        ApiClient.call<AAttachments>(session, AAttachments::class.java, "GET",
            "$base/$uuid/agenda-events/$eventId/attachments").items ?: emptyList()

    /**
     * Sends just the one file with no extra form fields, and returns the attachment list from the
     * response, or an empty list when items is null.
     */
    suspend fun addEventAttachment(uuid: String, eventId: Long,
                                   file: UploadFile): List<AAttachment> =
        ApiClient.upload<AAttachments>(session, AAttachments::class.java, "$base/$uuid/agenda-events/$eventId/attachments",
            files = listOf(file)).items ?: emptyList()

    /**
     * Media is addressed by its uuid, not a numeric id; the response's list is unwrapped like the
     * two methods above.
     */
    suspend fun removeEventAttachment(uuid: String, eventId: Long, mediaUuid: String): List<AAttachment> =
        ApiClient.call<AAttachments>(session, AAttachments::class.java, "DELETE",
            "$base/$uuid/agenda-events/$eventId/attachments/$mediaUuid").items ?: emptyList()

    suspend fun deleteEvent(uuid: String, eventId: Long) =
        ApiClient.callVoid(session, "DELETE", "$base/$uuid/agenda-events/$eventId")

    /**
     * Create and update (next) share the null filtering; update uses PUT on the event id.
     */
    suspend fun createEvent(uuid: String, fields: Map<String, Any?>) =
        ApiClient.callVoid(session, "POST", "$base/$uuid/agenda-events",
            fields.filterValues { it != null })

    suspend fun updateEvent(uuid: String, eventId: Long, fields: Map<String, Any?>) =
        ApiClient.callVoid(session, "PUT", "$base/$uuid/agenda-events/$eventId",
            fields.filterValues { it != null })

    /**
     * Percentage, amount and VAT rate are all sent as given; only dueDate is optional.
     */
    suspend fun addSchedule(uuid: String, label: String, percentage: Double,
                            amountHt: Double, vatRate: Double, dueDate: String?) =
        ApiClient.callVoid(session, "POST", "$base/$uuid/payment-schedules", buildMap<String, Any> {
            put("label", label); put("percentage", percentage)
            put("amount_ht", amountHt); put("vat_rate", vatRate)
            dueDate?.let { put("due_date", it) }
        })

    suspend fun deleteSchedule(uuid: String, id: Long) =
        ApiClient.callVoid(session, "DELETE", "$base/$uuid/payment-schedules/$id")

    suspend fun subcontracts(uuid: String): ASubcontracts =
        ApiClient.call(session, ASubcontracts::class.java, "GET", "$base/$uuid/subcontracts")

    /**
     * PATCH with null entries removed, returning the server's AffaireDetail.
     */
    suspend fun update(uuid: String, fields: Map<String, Any?>): AffaireDetail =
        ApiClient.call(session, AffaireDetail::class.java, "PATCH", "$base/$uuid",
            body = fields.filterValues { it != null })

    /**
     * Create posts to the bare base path, since no uuid exists yet.
     */
    suspend fun create(fields: Map<String, Any?>): AffaireDetail =
        ApiClient.call(session, AffaireDetail::class.java, "POST", base,
            body = fields.filterValues { it != null })

    /**
     * The boolean picks the endpoint: true posts to ".../archive", false to ".../unarchive".
     */
    suspend fun archive(uuid: String, archive: Boolean): AArchive =
        ApiClient.call(
            session, AArchive::class.java, "POST",
            "$base/$uuid/${if (archive) "archive" else "unarchive"}",
        )

    /**
     * Sends the value as given, with no range check on this side.
     */
    suspend fun progress(uuid: String, value: Int): AProgress =
        ApiClient.call(
            session, AProgress::class.java, "PATCH",
            "$base/$uuid/progress", body = mapOf("progress" to value),
        )

    suspend fun delete(uuid: String) =
        ApiClient.callVoid(session, "DELETE", "$base/$uuid")

    /** Lever / rouvrir une réserve. */
    suspend fun liftReserve(uuid: String, receptionId: Long, reserveId: Long,
                            lifted: Boolean, note: String?): ReceptionResponse =
        ApiClient.call(session, ReceptionResponse::class.java, "PATCH",
            "$base/$uuid/receptions/$receptionId/reserves/$reserveId/lift",
            body = buildMap<String, Any> { put("lifted", lifted); note?.let { put("lift_note", it) } })

    // ── Time approvals ──────────────────────────────────────────────────────
    suspend fun timeEntries(uuid: String, status: String? = null): ATimeEntries =
        ApiClient.call(session, ATimeEntries::class.java, "GET",
            "$base/$uuid/time-entries",
            query = buildMap { put("per_page", "100"); status?.let { put("status", it) } })

    /**
     * Approve and submit take no body; reject below also sends the required note.
     */
    suspend fun approveTime(uuid: String, id: Long) =
        ApiClient.callVoid(session, "POST", "$base/$uuid/time-entries/$id/approve")

    suspend fun submitTime(uuid: String, id: Long) =
        ApiClient.callVoid(session, "POST", "$base/$uuid/time-entries/$id/submit")

    suspend fun rejectTime(uuid: String, id: Long, note: String) =
        ApiClient.callVoid(session, "POST", "$base/$uuid/time-entries/$id/reject",
            body = mapOf("note" to note))

    // ── Payment schedules ───────────────────────────────────────────────────
    suspend fun schedules(uuid: String): Schedules =
        ApiClient.call(session, Schedules::class.java, "GET", "$base/$uuid/payment-schedules")

    /**
     * PATCH with no body; only the schedule id in the path selects what to mark.
     */
    suspend fun markSchedulePaid(uuid: String, id: Long) =
        ApiClient.callVoid(session, "PATCH", "$base/$uuid/payment-schedules/$id/mark-paid")

    // ── Amendments ──────────────────────────────────────────────────────────
    suspend fun amendments(uuid: String): Amendments =
        ApiClient.call(session, Amendments::class.java, "GET", "$base/$uuid/amendments")

    /**
     * Label, amount and status are always sent; date and description are added only when non-null.
     */
    suspend fun addAmendment(uuid: String, label: String, amountHt: Double,
                             status: String, date: String?, description: String?) =
        ApiClient.callVoid(session, "POST", "$base/$uuid/amendments", buildMap<String, Any> {
            put("label", label); put("amount_ht", amountHt); put("status", status)
            date?.let { put("date", it) }; description?.let { put("description", it) }
        })

    /**
     * Rebuilds the body from the given Amendment: a null label becomes "Avenant" and a null amount
     * becomes 0.0, so both keys are always present alongside the new status.
     */
    suspend fun setAmendmentStatus(uuid: String, a: Amendment, status: String) =
        ApiClient.callVoid(session, "PATCH", "$base/$uuid/amendments/${a.id}", buildMap<String, Any> {
            put("label", a.label ?: "Avenant"); put("amount_ht", a.amountHt ?: 0.0)
            put("status", status); a.date?.let { put("date", it) }
        })

    suspend fun deleteAmendment(uuid: String, id: Long) =
        ApiClient.callVoid(session, "DELETE", "$base/$uuid/amendments/$id")

    // ── Team members ────────────────────────────────────────────────────────
    suspend fun members(uuid: String): AMembers =
        ApiClient.call(session, AMembers::class.java, "GET", "$base/$uuid/members")

    /**
     * Adds by user id, as returned in the hits from searchUsers.
     */
    suspend fun addMember(uuid: String, userId: Long, role: String) =
        ApiClient.callVoid(session, "POST", "$base/$uuid/members",
            buildMap<String, Any> { put("user_id", userId); put("role", role) })

    /**
     * Role is always sent; hourly_rate only when non-null, so a null argument is left out rather
     * than sent as null.
     */
    suspend fun updateMember(uuid: String, id: Long, role: String, hourlyRate: Double?) =
        ApiClient.callVoid(session, "PATCH", "$base/$uuid/members/$id", buildMap<String, Any> {
            put("role", role); hourlyRate?.let { put("hourly_rate", it) }
        })

    suspend fun removeMember(uuid: String, id: Long) =
        ApiClient.callVoid(session, "DELETE", "$base/$uuid/members/$id")

    /**
     * Not scoped to an affaire; returns an empty list when the response has no items.
     */
    suspend fun searchUsers(q: String): List<AUserHit> =
        ApiClient.call<AUserHits>(session, AUserHits::class.java, "GET",
            "$base/users/search", query = mapOf("q" to q)).items ?: emptyList()

    // ── Obligations ─────────────────────────────────────────────────────────
    suspend fun addObligation(uuid: String, label: String, requiresProof: Boolean, dueDate: String?) =
        ApiClient.callVoid(session, "POST", "$base/$uuid/obligations", buildMap<String, Any> {
            put("label", label); put("requires_proof", requiresProof)
            dueDate?.let { put("due_date", it) }
        })

    suspend fun deleteObligation(uuid: String, id: Long) =
        ApiClient.callVoid(session, "DELETE", "$base/$uuid/obligations/$id")

    // ── Document links ──────────────────────────────────────────────────────
    suspend fun searchDocuments(q: String): List<ADocHit> =
        ApiClient.call<ADocHits>(session, ADocHits::class.java, "GET",
            "$base/documents/search", query = mapOf("q" to q)).items ?: emptyList()

    /**
     * Links by document uuid from searchDocuments; unlinking below puts the same uuid in the path.
     */
    suspend fun linkDocument(uuid: String, documentUuid: String) =
        ApiClient.callVoid(session, "POST", "$base/$uuid/documents",
            mapOf("document_uuid" to documentUuid))

    suspend fun unlinkDocument(uuid: String, documentUuid: String) =
        ApiClient.callVoid(session, "DELETE", "$base/$uuid/documents/$documentUuid")

}
