package com.renmefen.mobile.ui.maintenance

import com.renmefen.mobile.data.ApiClient
import com.renmefen.mobile.data.SessionStore
import com.renmefen.mobile.data.UploadFile
import com.renmefen.mobile.data.UploadPart

/** Data access for the maintenance module. */
class MaintenanceRepository(private val session: SessionStore.Session) {
    /**
     * This is a relative path shared by every endpoint below. ApiClient receives it joined with
     * the suffix, e.g. "api/v1/mobile/maintenance/contracts".
     */
    private val base = "api/v1/mobile/maintenance"

    suspend fun contracts(
        page: Int = 1,
        q: String? = null,
        status: String? = null,
        sort: String? = null,
        perPage: Int = 100,
        assigned: String? = null,
        customerId: String? = null,
    ): MaintContractsPageDto {
        // page and per_page are always sent. The defaults ask for page 1 with 100 rows.
        val query = mutableMapOf("page" to page.toString(), "per_page" to perPage.toString())
        // Null or blank filters are left out of the query entirely. For example, q = "  " adds no
        // "q" key, so the listing is unfiltered by text.
        if (!assigned.isNullOrBlank()) query["assigned"] = assigned
        if (!customerId.isNullOrBlank()) query["customer_id"] = customerId
        if (!q.isNullOrBlank()) query["q"] = q
        if (!status.isNullOrBlank()) query["status"] = status
        if (!sort.isNullOrBlank()) query["sort"] = sort
        // The query map holds only the keys set above, so the server applies its own defaults for
        // the omitted filters.
        return ApiClient.call(session, MaintContractsPageDto::class.java, "GET", "$base/contracts", query = query)
    }

    suspend fun contract(uuid: String): MaintContractDetailDto =
        ApiClient.call(session, MaintContractDetailDto::class.java, "GET", "$base/contracts/$uuid")

    suspend fun passages(from: String? = null, to: String? = null): MaintPassagesDto {
        val query = mutableMapOf<String, String>()
        // Null and blank bounds are both dropped, so passages() with no arguments sends an empty
        // query.
        if (!from.isNullOrBlank()) query["from"] = from
        if (!to.isNullOrBlank()) query["to"] = to
        return ApiClient.call(session, MaintPassagesDto::class.java, "GET", "$base/passages", query = query)
    }

    /** Inspection schedules of a contract over an optional window; null bounds are left out of the query. */
    suspend fun schedules(contractUuid: String, start: String? = null, end: String? = null): InspectionSchedulesDto {
        val query = mutableMapOf<String, String>()
        // Only null bounds are skipped here. A blank string is still sent, so start = "" reaches
        // the query as an empty "start" value. passages(), by contrast, also drops blank bounds.
        start?.let { query["start"] = it }
        end?.let { query["end"] = it }
        return ApiClient.call(session, InspectionSchedulesDto::class.java, "GET", "$base/contracts/$contractUuid/inspections", query = query)
    }

    /** Resolve a scanned code (optionally of a given type) to an element. */
    suspend fun scan(code: String, type: String? = null): MaintScanResultDto =
        ApiClient.call(
            session, MaintScanResultDto::class.java, "POST", "$base/elements/scan",
            body = mutableMapOf("code" to code).also { if (type != null) it["type"] = type },
        )

    /** Start an instant passage for a contract. */
    suspend fun instantPassage(contractUuid: String): MaintInstantPassageDto =
        ApiClient.call(session, MaintInstantPassageDto::class.java, "POST", "$base/contracts/$contractUuid/instant-passage")

    /** Run a contract lifecycle action. Returns the detail + the server message. */
    suspend fun contractLifecycle(contractUuid: String, action: String, reason: String? = null): Pair<MaintContractDetailDto, String?> =
        ApiClient.callWithMessage(
            session, MaintContractDetailDto::class.java, "POST", "$base/contracts/$contractUuid/$action",
            body = reason?.let { mapOf("termination_reason" to it) },
        )

    /** Save a contract's custom fields; returns the updated contract + the server message. */
    suspend fun updateCustomFields(contractUuid: String, values: Map<String, String>): Pair<MaintContractDetailDto, String?> =
        ApiClient.callWithMessage(
            session, MaintContractDetailDto::class.java, "PATCH", "$base/contracts/$contractUuid/custom-fields",
            body = mapOf("values" to values),
        )

    /** Reschedule an inspection to a new date. */
    suspend fun reschedule(scheduleUuid: String, date: String): MaintRescheduleDto =
        ApiClient.call(session, MaintRescheduleDto::class.java, "PATCH", "$base/inspections/$scheduleUuid/reschedule", body = mapOf("scheduled_date" to date))

    /** The elements of a contract, optionally limited to one plan. */
    suspend fun contractElements(contractUuid: String, planUuid: String? = null): List<MaintElementRowDto> {
        val query = mutableMapOf<String, String>()
        // Only a null planUuid is left out. A blank one is still sent as plan_uuid.
        if (planUuid != null) query["plan_uuid"] = planUuid
        return ApiClient.call<MaintElementRowsDto>(session, MaintElementRowsDto::class.java, "GET", "$base/contracts/$contractUuid/elements", query = query).items ?: emptyList()
    }

    /** This contract's reports (rapports). */
    suspend fun contractRapports(contractUuid: String): List<MaintRapportDto> =
        ApiClient.call<MaintRapportsDto>(session, MaintRapportsDto::class.java, "GET", "$base/contracts/$contractUuid/rapports").items ?: emptyList()

    /** Structured intervention read. */
    suspend fun intervention(uuid: String): MaintInterventionDto =
        ApiClient.call(session, MaintInterventionDto::class.java, "GET", "$base/interventions/$uuid")

    /** Element impact lifecycle. */
    suspend fun lifecycle(elementUuid: String): MaintLifecycleDto =
        ApiClient.call(session, MaintLifecycleDto::class.java, "GET", "$base/elements/$elementUuid/lifecycle")

    /** The info-tickets attached to an element (signalements), optionally filtered by status. */
    suspend fun elementTickets(elementUuid: String, status: String? = null): ElementTicketsDto =
        ApiClient.call(session, ElementTicketsDto::class.java, "GET", "$base/elements/$elementUuid/tickets", query = status?.let { mapOf("status" to it) } ?: emptyMap())

    /** Create an info-ticket on an element; null fields are left out. */
    suspend fun createElementTicket(elementUuid: String, fields: Map<String, Any?>): ElementTicketDto =
        ApiClient.call(session, ElementTicketDto::class.java, "POST", "$base/elements/$elementUuid/tickets", body = fields.filterValues { it != null })

    /** Eligible assignees for element tickets, searched by q. */
    suspend fun searchUsers(q: String): List<MaintUserHitDto> =
        ApiClient.call<MaintUserHitsDto>(session, MaintUserHitsDto::class.java, "GET", "$base/tickets/assignees", query = if (q.isBlank()) emptyMap() else mapOf("q" to q)).items ?: emptyList()

    /** The full ticket read. */
    suspend fun elementTicket(id: Long): ElementTicketDto =
        ApiClient.call(session, ElementTicketDto::class.java, "GET", "$base/tickets/$id")

    /** Change a ticket's status, with an optional comment (blank comments are left out). */
    suspend fun elementTicketStatus(id: Long, status: String, comment: String?): ElementTicketDto =
        ApiClient.call(session, ElementTicketDto::class.java, "POST", "$base/tickets/$id/status",
            body = mutableMapOf("status" to status).also { if (!comment.isNullOrBlank()) it["comment"] = comment })

    /** Post a comment on a ticket. */
    suspend fun elementTicketComment(id: Long, comment: String): ElementTicketDto =
        ApiClient.call(session, ElementTicketDto::class.java, "POST", "$base/tickets/$id/comments", body = mapOf("comment" to comment))

    /** Reassign a ticket. */
    suspend fun elementTicketAssign(id: Long, userId: Long): ElementTicketDto =
        ApiClient.call(session, ElementTicketDto::class.java, "POST", "$base/tickets/$id/assign", body = mapOf("assigned_to" to userId))

    // -- Inspection filling --
    suspend fun inspection(scheduleUuid: String): InspectionDetailDto =
        ApiClient.call(session, InspectionDetailDto::class.java, "GET", "$base/inspections/$scheduleUuid")

    /**
     * This is a PATCH, so only what UpdateResultBody serialises is sent for result id.
     */
    suspend fun updateResult(id: Long, body: UpdateResultBody): InspectionResultDto =
        ApiClient.call(session, InspectionResultDto::class.java, "PATCH", resultPath(id), body = body)

    /**
     * This is the same path updateResult calls. Callers can use it to build the request
     * themselves.
     */
    fun resultPath(id: Long): String = "$base/inspections/results/$id"

    /**
     * uploadPhoto and uploadInspectionMedia post to this same path written out inline, so a change
     * here has to be matched there.
     */
    fun resultPhotosPath(id: Long): String = "$base/inspections/results/$id/photos"

    suspend fun uploadPhoto(id: Long, bytes: ByteArray, caption: String? = null, fieldName: String? = null): InspectionPhotoDto =
        ApiClient.upload(
            session, InspectionPhotoDto::class.java, "$base/inspections/results/$id/photos",
            files = listOf(UploadFile("photo", "inspection.jpg", bytes, "image/jpeg")),
            fields = buildMap {
                // A null or blank caption or field name is left out of the multipart fields rather
                // than sent empty.
                if (!caption.isNullOrBlank()) put("caption", caption)
                if (!fieldName.isNullOrBlank()) put("field_name", fieldName)
            },
        )

    /** Upload a photo OR video answer from an on-device file. */
    suspend fun uploadInspectionMedia(id: Long, file: java.io.File, mime: String, name: String, caption: String? = null, fieldName: String? = null): InspectionPhotoDto =
        ApiClient.uploadFiles(
            session, InspectionPhotoDto::class.java, "$base/inspections/results/$id/photos",
            parts = listOf(UploadPart("photo", name, file, mime)),
            fields = buildMap {
                // The media goes in a part named "photo" even when it is a video, on the same
                // endpoint as uploadPhoto. Blank caption and field name are left out, as in
                // uploadPhoto.
                if (!caption.isNullOrBlank()) put("caption", caption)
                if (!fieldName.isNullOrBlank()) put("field_name", fieldName)
            },
        )

    /**
     * The delete returns nothing. Callers drop the photo from their own state after this returns.
     */
    suspend fun deleteInspectionPhoto(photoId: Long) {
        ApiClient.callVoid(session, "DELETE", "$base/inspections/photos/$photoId")
    }

    /**
     * signInspection posts to this path, so any change here moves the signing endpoint too.
     */
    fun signPath(scheduleUuid: String): String = "$base/inspections/$scheduleUuid/sign"

    suspend fun signInspection(scheduleUuid: String, body: PassageSignBody): PassageSignResultDto =
        ApiClient.call(session, PassageSignResultDto::class.java, "POST", signPath(scheduleUuid), body = body)

    // Send the inspection to a signatory by e-mail; a blank function is left out.
    suspend fun sendInspectionForSignature(scheduleUuid: String, name: String, email: String, function: String?): PassageSendForSignatureResultDto =
        ApiClient.call(
            session, PassageSendForSignatureResultDto::class.java, "POST", "$base/inspections/$scheduleUuid/send-for-signature",
            body = mutableMapOf("signatory_name" to name, "signatory_email" to email).also { if (!function.isNullOrBlank()) it["signatory_function"] = function },
        )

    /**
     * Completion is a body-less POST. Nothing is returned, so callers re-read the inspection if
     * they need its new state.
     */
    suspend fun completeInspection(scheduleUuid: String) {
        ApiClient.callVoid(session, "POST", "$base/inspections/$scheduleUuid/complete")
    }

    /** Generate an Intervention from an inspection, optionally limited to the selected elements. */
    suspend fun generateIntervention(scheduleUuid: String, selectedElements: List<Long> = emptyList()): InterventionRefDto =
        ApiClient.call(
            session, InterventionRefDto::class.java, "POST", "$base/inspections/$scheduleUuid/generate-intervention",
            body = if (selectedElements.isEmpty()) emptyMap<String, Any>() else mapOf("selected_elements" to selectedElements),
        )

    /** Create an invoice from an inspection. */
    suspend fun invoiceFromInspection(scheduleUuid: String): DocInvoiceRefDto =
        ApiClient.call(session, DocInvoiceRefDto::class.java, "POST", "$base/inspections/$scheduleUuid/invoice")

    // Report PDF and report customization (hidden results, notes, per-result highlights, photo settings).
    suspend fun inspectionPdfBytes(scheduleUuid: String): ByteArray =
        ApiClient.getBytes(session, "$base/inspections/$scheduleUuid/pdf", accept = "application/pdf, */*;q=0.8")

    /**
     * The notes key stays in the body even when notes is null, unlike most optional values in this
     * class, which are dropped. Empty hiddenResultIds and resultHighlights are sent as they are.
     */
    suspend fun updateReportCustomization(scheduleUuid: String, hiddenResultIds: List<Long>, notes: String?, resultHighlights: Map<String, String?>) {
        ApiClient.callVoid(
            session, "PUT", "$base/inspections/$scheduleUuid/report-customization",
            body = mapOf("hidden_result_ids" to hiddenResultIds, "notes" to notes, "result_highlights" to resultHighlights),
        )
    }

    /**
     * size and highlightColor keep their keys when null, and rotation and hidden are always sent,
     * so each call carries the full set of photo report settings.
     */
    suspend fun updatePhotoReportSettings(photoId: Long, rotation: Int, size: String?, highlightColor: String?, hidden: Boolean) {
        ApiClient.callVoid(
            session, "PUT", "$base/inspections/photos/$photoId/report-settings",
            body = mapOf("rotation" to rotation, "size" to size, "highlight_color" to highlightColor, "hidden" to hidden),
        )
    }

    /** Download raw bytes from a URL with this session. */
    suspend fun fetchBytes(url: String): ByteArray = ApiClient.fetchBytes(session, url)

    // Download a media URL into a file; returns the value reported by the client.
    suspend fun downloadMediaTo(url: String, dest: java.io.File): Long = ApiClient.downloadTo(session, url, dest)

    suspend fun plans(contractUuid: String): PlansDto =
        ApiClient.call(session, PlansDto::class.java, "GET", "$base/contracts/$contractUuid/plans")

    suspend fun plan(uuid: String): PlanDetailDto =
        ApiClient.call(session, PlanDetailDto::class.java, "GET", "$base/plans/$uuid")

    suspend fun element(uuid: String): MaintElementDetailDto =
        ApiClient.call(session, MaintElementDetailDto::class.java, "GET", "$base/elements/$uuid")

    /** Save an element's attributes (code → string value). Returns the updated element. */
    suspend fun updateElementAttributes(uuid: String, values: Map<String, String>): MaintElementDetailDto =
        ApiClient.call(session, MaintElementDetailDto::class.java, "PATCH", "$base/elements/$uuid/attributes", body = mapOf("attribute_values" to values))

    /**
     * uploadAttributePhoto posts here. The photo goes in the "file" part, and the attribute code
     * is sent as a plain field.
     */
    fun attributePhotoPath(elementUuid: String) = "$base/elements/$elementUuid/attribute-photo"

    /** Upload a photo for an element's attribute (field "file"). */
    suspend fun uploadAttributePhoto(elementUuid: String, code: String, bytes: ByteArray): ElementAttrPhotoDto =
        ApiClient.upload(
            session,
            ElementAttrPhotoDto::class.java,
            attributePhotoPath(elementUuid),
            files = listOf(UploadFile("file", "photo.jpg", bytes, "image/jpeg")),
            fields = mapOf("code" to code),
        )

    // Plan viewer HTML, optionally in edit mode.
    suspend fun planViewerHtml(uuid: String, edit: Boolean = false): String =
        ApiClient.getRaw(session, "$base/plans/$uuid/viewer", if (edit) mapOf("edit" to "1") else emptyMap())
}
