/*
 * Wraps the project endpoints of the mobile API as suspend functions. Each one builds a path under
 * the shared base, an optional query map and an optional body, then passes them with the held
 * session to ApiClient. Requests that return data go through call with the class to decode into.
 * Deletes mostly use callVoid, the PDF uses getBytes, and file sends use upload. Create bodies
 * drop null entries, while most PATCH bodies go through nullableJson. The only state is the
 * session and the base path, so calls need no particular order beyond having a project uuid for
 * nested routes.
 */
package com.renmefen.mobile.ui.projects

import com.renmefen.mobile.data.ApiClient
import com.renmefen.mobile.data.SessionStore
import com.renmefen.mobile.data.UploadFile
import java.util.Locale

/**
 * Project endpoints under `api/v1/mobile/projects`, all sent through ApiClient
 * with the given session.
 */
class ProjectRepository(private val session: SessionStore.Session) {

    /**
     * Every route in this class is built from this prefix, so changing it moves all project
     * endpoints at once.
     */
    private val base = "api/v1/mobile/projects"

    // ----- List -----
    suspend fun list(
        search: String? = null,
        status: String? = null,
        priority: String? = null,
        sort: String? = null,
        dir: String = "desc",
        page: Int = 1,
        perPage: Int = 30,
        customerId: String? = null,
        managerId: Long? = null,
        showArchived: Boolean = false,
        extra: Map<String, String> = emptyMap(),
    ): ProjectList {
        // page and per_page are always sent, even with default values. For example, list(search =
        // "roof") yields the query page=1, per_page=30, search=roof.
        val query = mutableMapOf("page" to page.toString(), "per_page" to perPage.toString())
        // dir goes out only together with a non-blank sort, so a dir passed without a sort is
        // never sent. For example, sort="name" with the default dir adds sort=name and dir=desc.
        if (!sort.isNullOrBlank()) { query["sort"] = sort; query["dir"] = dir }
        // Null and blank strings are treated alike here: a search of "  " sends no search key at
        // all.
        if (!search.isNullOrBlank()) query["search"] = search
        if (!status.isNullOrBlank()) query["status"] = status
        if (!priority.isNullOrBlank()) query["priority"] = priority
        if (!customerId.isNullOrBlank()) query["customer_id"] = customerId
        // Zero or negative ids are still sent, since only null is skipped.
        if (managerId != null) query["manager_id"] = managerId.toString()
        // The flag is sent as "1" only when true; false leaves the key out rather than sending
        // "0".
        if (showArchived) query["show_archived"] = "1"
        // extra is applied last, so any key in it replaces a value set above. For example, extra =
        // mapOf("page" to "3") overrides the page argument.
        query.putAll(extra)
        return ApiClient.call<ProjectList>(session, ProjectList::class.java, "GET", base, query, null)
    }

    // ----- Detail -----
    suspend fun show(uuid: String) =
        ApiClient.call<ProjectDetail>(session, ProjectDetail::class.java, "GET", "$base/$uuid", emptyMap(), null)

    // ----- Patch on detail -----
    suspend fun update(uuid: String, fields: Map<String, Any?>) =
        ApiClient.call<ProjectDetail>(session, ProjectDetail::class.java, "PATCH", "$base/$uuid", emptyMap(), nullableJson(fields))

    // POST api/v1/mobile/projects/{id}/progress { progress }
    suspend fun setProgress(uuid: String, progress: Int) =
        ApiClient.call<ProjectProgressResult>(session, ProjectProgressResult::class.java, "POST", "$base/$uuid/progress", emptyMap(), mapOf("progress" to progress))

    // POST api/v1/mobile/projects/{id}/archive | /unarchive
    suspend fun setArchived(uuid: String, archived: Boolean) =
        ApiClient.call<ProjectArchiveResult>(session, ProjectArchiveResult::class.java, "POST", "$base/$uuid/${if (archived) "archive" else "unarchive"}", emptyMap(), null)

    // ----- Documents -----
    suspend fun searchDocuments(q: String): List<ProjectDocHit> =
        ApiClient.call<ProjectDocHits>(session, ProjectDocHits::class.java, "GET", "$base/documents/search", mapOf("q" to q, "limit" to "20"), null).items ?: emptyList()

    /**
     * The body carries the numeric document id, while unlinkDocument addresses the link by a uuid
     * string in the path.
     */
    suspend fun linkDocument(uuid: String, documentId: Long) =
        ApiClient.call<ProjectUnit>(session, ProjectUnit::class.java, "POST", "$base/$uuid/documents", emptyMap(), mapOf("document_id" to documentId))

    suspend fun unlinkDocument(uuid: String, documentUuid: String) {
        ApiClient.callVoid(session, "DELETE", "$base/$uuid/documents/$documentUuid")
    }

    /**
     * The Accept value asks for PDF first but also allows any type. The raw bytes are returned
     * undecoded, so the caller must save or render them.
     */
    suspend fun pdf(uuid: String): ByteArray =
        ApiClient.getBytes(session, "$base/$uuid/pdf", accept = "application/pdf, */*")

    // ----- Tasks -----
    suspend fun createTask(uuid: String, fields: Map<String, Any?>) =
        ApiClient.call<ProjectTask>(session, ProjectTask::class.java, "POST", "$base/$uuid/tasks", emptyMap(), fields.filterValues { it != null })

    /**
     * Unlike createTask, which strips nulls itself, the PATCH body here is produced by
     * nullableJson.
     */
    suspend fun updateTask(uuid: String, taskId: Long, fields: Map<String, Any?>) =
        ApiClient.call<ProjectTask>(session, ProjectTask::class.java, "PATCH", "$base/$uuid/tasks/$taskId", emptyMap(), nullableJson(fields))

    // A PATCH with just the target status
    suspend fun setTaskStatus(uuid: String, taskId: Long, status: String) =
        ApiClient.call<ProjectTask>(session, ProjectTask::class.java, "PATCH", "$base/$uuid/tasks/$taskId", emptyMap(), mapOf("status" to status))

    /**
     * callVoid returns nothing, so the caller gets no updated task and must refresh its own state.
     */
    suspend fun deleteTask(uuid: String, taskId: Long) {
        ApiClient.callVoid(session, "DELETE", "$base/$uuid/tasks/$taskId")
    }

    /**
     * A response with no items field yields an empty list instead of null.
     */
    suspend fun taskComments(uuid: String, taskId: Long): List<ProjectTaskComment> =
        ApiClient.call<ProjectTaskComments>(session, ProjectTaskComments::class.java, "GET", "$base/$uuid/tasks/$taskId/comments", emptyMap(), null).items ?: emptyList()

    suspend fun addTaskComment(uuid: String, taskId: Long, content: String) =
        ApiClient.call<ProjectTaskComment>(session, ProjectTaskComment::class.java, "POST", "$base/$uuid/tasks/$taskId/comments", emptyMap(), mapOf("content" to content))

    /**
     * Both this read and the upload and delete below decode into the same ProjectTaskMedia type.
     */
    suspend fun taskMedia(uuid: String, taskId: Long) =
        ApiClient.call<ProjectTaskMedia>(session, ProjectTaskMedia::class.java, "GET", "$base/$uuid/tasks/$taskId/media", emptyMap(), null)

    /**
     * The upload is passed as is, so the multipart field name comes from the caller's UploadFile.
     * The expense and agenda uploads, by contrast, force that name to "file".
     */
    suspend fun uploadTaskMedia(uuid: String, taskId: Long, file: UploadFile) =
        ApiClient.upload<ProjectTaskMedia>(session, ProjectTaskMedia::class.java, "$base/$uuid/tasks/$taskId/media", listOf(file))

    /**
     * Unlike the other deletes in this class, this one uses call and returns a decoded
     * ProjectTaskMedia.
     */
    suspend fun deleteTaskMedia(uuid: String, taskId: Long, mediaUuid: String) =
        ApiClient.call<ProjectTaskMedia>(session, ProjectTaskMedia::class.java, "DELETE", "$base/$uuid/tasks/$taskId/media/$mediaUuid", emptyMap(), null)

    /**
     * This search has no limit parameter, unlike searchDocuments, which fixes limit at 20.
     */
    suspend fun searchUsers(q: String): List<ProjectUserHit> =
        ApiClient.call<ProjectUserHits>(session, ProjectUserHits::class.java, "GET", "$base/users/search", mapOf("q" to q), null).items ?: emptyList()

    // ----- Milestones -----
    suspend fun createMilestone(uuid: String, fields: Map<String, Any?>) =
        ApiClient.call<ProjectMilestoneResult>(session, ProjectMilestoneResult::class.java, "POST", "$base/$uuid/milestones", emptyMap(), fields.filterValues { it != null })

    /**
     * The milestone id is a Long path segment, while the project is addressed by its uuid string.
     */
    suspend fun updateMilestone(uuid: String, id: Long, fields: Map<String, Any?>) =
        ApiClient.call<ProjectMilestoneResult>(session, ProjectMilestoneResult::class.java, "PATCH", "$base/$uuid/milestones/$id", emptyMap(), nullableJson(fields))

    suspend fun deleteMilestone(uuid: String, id: Long) {
        ApiClient.callVoid(session, "DELETE", "$base/$uuid/milestones/$id")
    }

    /**
     * The request is a POST with no body; the server route alone marks the milestone complete.
     */
    suspend fun completeMilestone(uuid: String, id: Long) =
        ApiClient.call<ProjectMilestoneResult>(session, ProjectMilestoneResult::class.java, "POST", "$base/$uuid/milestones/$id/complete", emptyMap(), null)

    // ----- Lots -----
    suspend fun createLot(uuid: String, fields: Map<String, Any?>) =
        ApiClient.call<ProjectUnit>(session, ProjectUnit::class.java, "POST", "$base/$uuid/lots", emptyMap(), fields.filterValues { it != null })

    /**
     * Lots reuse ProjectUnit as their response type, as do materials, members, agenda events and
     * document links.
     */
    suspend fun updateLot(uuid: String, lotId: Long, fields: Map<String, Any?>) =
        ApiClient.call<ProjectUnit>(session, ProjectUnit::class.java, "PATCH", "$base/$uuid/lots/$lotId", emptyMap(), nullableJson(fields))

    suspend fun deleteLot(uuid: String, lotId: Long) {
        ApiClient.callVoid(session, "DELETE", "$base/$uuid/lots/$lotId")
    }

    // {mode: auto} when no percent is given, otherwise {progress_percent}
    suspend fun setLotProgress(uuid: String, lotId: Long, percent: Double?) =
        ApiClient.call<ProjectLotProgressResult>(session, ProjectLotProgressResult::class.java, "PATCH", "$base/$uuid/lots/$lotId/progress", emptyMap(),
            if (percent == null) mapOf("mode" to "auto") else mapOf("progress_percent" to percent))

    // ----- Time entries -----
    suspend fun timeEntries(uuid: String, status: String? = null, userId: Long? = null, page: Int = 1): ProjectTimeList {
        // per_page is fixed at 50 here, whereas list lets the caller choose it.
        val q = mutableMapOf("page" to page.toString(), "per_page" to "50")
        // As in list, a blank status is omitted rather than sent as an empty filter.
        if (!status.isNullOrBlank()) q["status"] = status
        if (userId != null) q["user_id"] = userId.toString()
        // The query map is passed in the slot that other calls fill with emptyMap().
        return ApiClient.call<ProjectTimeList>(session, ProjectTimeList::class.java, "GET", "$base/$uuid/time-entries", q, null)
    }

    suspend fun createTimeEntry(uuid: String, fields: Map<String, Any?>) =
        ApiClient.call<ProjectTimeEntry>(session, ProjectTimeEntry::class.java, "POST", "$base/$uuid/time-entries", emptyMap(), fields.filterValues { it != null })

    suspend fun updateTimeEntry(uuid: String, id: Long, fields: Map<String, Any?>) =
        ApiClient.call<ProjectTimeEntry>(session, ProjectTimeEntry::class.java, "PATCH", "$base/$uuid/time-entries/$id", emptyMap(), nullableJson(fields))

    suspend fun deleteTimeEntry(uuid: String, id: Long) {
        ApiClient.callVoid(session, "DELETE", "$base/$uuid/time-entries/$id")
    }

    /**
     * Submit, approve and reject all use the same POST shape with the action as the last path
     * segment. They share ProjectTimeStatusResult as the response type.
     */
    suspend fun submitTime(uuid: String, id: Long) =
        ApiClient.call<ProjectTimeStatusResult>(session, ProjectTimeStatusResult::class.java, "POST", "$base/$uuid/time-entries/$id/submit", emptyMap(), null)

    suspend fun approveTime(uuid: String, id: Long) =
        ApiClient.call<ProjectTimeStatusResult>(session, ProjectTimeStatusResult::class.java, "POST", "$base/$uuid/time-entries/$id/approve", emptyMap(), null)

    /**
     * note is sent even when empty, because no blank check is applied.
     */
    suspend fun rejectTime(uuid: String, id: Long, note: String) =
        ApiClient.call<ProjectTimeStatusResult>(session, ProjectTimeStatusResult::class.java, "POST", "$base/$uuid/time-entries/$id/reject", emptyMap(), mapOf("note" to note))

    /**
     * The ids go as one list under "ids" at the collection-level approve route, so an empty list
     * still sends a request.
     */
    suspend fun bulkApproveTime(uuid: String, ids: List<Long>) =
        ApiClient.call<ProjectBulkApprove>(session, ProjectBulkApprove::class.java, "POST", "$base/$uuid/time-entries/approve", emptyMap(), mapOf("ids" to ids))

    // ----- Expenses -----
    suspend fun expenseTypes(uuid: String): List<ProjectExpenseType> =
        ApiClient.call<ProjectExpenseTypes>(session, ProjectExpenseTypes::class.java, "GET", "$base/$uuid/expense-types", emptyMap(), null).items ?: emptyList()

    /**
     * Unlike the other list helpers, the whole ProjectExpenseList wrapper is returned without
     * unwrapping it.
     */
    suspend fun expenses(uuid: String): ProjectExpenseList =
        ApiClient.call<ProjectExpenseList>(session, ProjectExpenseList::class.java, "GET", "$base/$uuid/expenses", emptyMap(), null)

    // Sent as multipart form fields plus the optional file.
    suspend fun createExpense(uuid: String, typeId: Long, date: String, amount: Double,
                              description: String?, billable: Boolean, file: UploadFile?): ProjectExpenseResult =
        ApiClient.upload<ProjectExpenseResult>(
            session, ProjectExpenseResult::class.java, "$base/$uuid/expenses", listOfNotNull(file),
            buildMap {
                // Multipart form fields are strings, so ids, amounts and flags are converted to
                // text here.
                put("expense_type_id", typeId.toString())
                put("date", date)
                // Locale.US forces a dot as the decimal separator whatever the device locale, with
                // two digits after it. For example, 12.5 becomes "12.50" and 3.456 becomes "3.46".
                put("amount", String.format(Locale.US, "%.2f", amount))
                // The boolean goes out as "1" or "0" and is always present, unlike the optional
                // description.
                put("is_billable", if (billable) "1" else "0")
                // A blank description is left out instead of being sent as empty text.
                if (!description.isNullOrBlank()) put("description", description)
            })

    /**
     * Edits use a JSON PATCH, while creation uses a multipart upload.
     */
    suspend fun updateExpense(uuid: String, id: Long, fields: Map<String, Any?>) =
        ApiClient.call<ProjectExpenseResult>(session, ProjectExpenseResult::class.java, "PATCH", "$base/$uuid/expenses/$id", emptyMap(), nullableJson(fields))

    suspend fun deleteExpense(uuid: String, id: Long) {
        ApiClient.callVoid(session, "DELETE", "$base/$uuid/expenses/$id")
    }

    /**
     * copy overrides only the field name and leaves the caller's UploadFile object as it was.
     */
    suspend fun attachExpenseFile(uuid: String, id: Long, file: UploadFile) =
        ApiClient.upload<ProjectExpenseResult>(session, ProjectExpenseResult::class.java, "$base/$uuid/expenses/$id/attachment", listOf(file.copy(field = "file")))

    // ----- Materials -----
    suspend fun materials(uuid: String): List<ProjectMaterial> =
        ApiClient.call<ProjectMaterials>(session, ProjectMaterials::class.java, "GET", "$base/$uuid/materials", emptyMap(), null).items ?: emptyList()

    /**
     * run lets the body be built in a local before the call while the function keeps its
     * expression form.
     */
    suspend fun addMaterial(uuid: String, label: String, quantity: Double, unit: String?, lotId: Long?, reference: String?) =
        run {
            // The mixed values make this a Map<String, Any?>. The filter removes only null
            // optionals, so quantity 0.0 is still sent.
            val body = mapOf("label" to label, "quantity" to quantity, "unit" to unit,
                "lot_id" to lotId, "reference" to reference).filterValues { it != null }
            ApiClient.call<ProjectUnit>(session, ProjectUnit::class.java, "POST", "$base/$uuid/materials", emptyMap(), body)
        }

    /**
     * Material edits use PATCH through nullableJson, like the other update methods.
     */
    suspend fun updateMaterial(uuid: String, id: Long, fields: Map<String, Any?>) =
        ApiClient.call<ProjectUnit>(session, ProjectUnit::class.java, "PATCH", "$base/$uuid/materials/$id", emptyMap(), nullableJson(fields))

    suspend fun deleteMaterial(uuid: String, id: Long) {
        ApiClient.callVoid(session, "DELETE", "$base/$uuid/materials/$id")
    }

    /**
     * Validate and reject are both PATCH requests with no body. The action is chosen by the path
     * suffix alone.
     */
    suspend fun validateMaterial(uuid: String, id: Long) =
        ApiClient.call<ProjectUnit>(session, ProjectUnit::class.java, "PATCH", "$base/$uuid/materials/$id/validate", emptyMap(), null)

    suspend fun rejectMaterial(uuid: String, id: Long) =
        ApiClient.call<ProjectUnit>(session, ProjectUnit::class.java, "PATCH", "$base/$uuid/materials/$id/reject", emptyMap(), null)

    // ----- Agenda -----
    suspend fun agenda(uuid: String): ProjectAgenda =
        ApiClient.call<ProjectAgenda>(session, ProjectAgenda::class.java, "GET", "$base/$uuid/agenda-events", emptyMap(), null)

    /**
     * Null fields are removed before the POST, the same way as the other create methods.
     */
    suspend fun createAgendaEvent(uuid: String, fields: Map<String, Any?>) =
        ApiClient.call<ProjectUnit>(session, ProjectUnit::class.java, "POST", "$base/$uuid/agenda-events", emptyMap(), fields.filterValues { it != null })

    // Agenda events are updated with PUT and only the non-null fields.
    suspend fun updateAgendaEvent(uuid: String, eventId: Long, fields: Map<String, Any?>) =
        ApiClient.call<ProjectUnit>(session, ProjectUnit::class.java, "PUT", "$base/$uuid/agenda-events/$eventId", emptyMap(), fields.filterValues { it != null })

    /**
     * Attachments decode into ProjectAttachments, and each item is typed as ProjectTaskMediaItem.
     */
    suspend fun agendaAttachments(uuid: String, eventId: Long): List<ProjectTaskMediaItem> =
        ApiClient.call<ProjectAttachments>(session, ProjectAttachments::class.java, "GET", "$base/$uuid/agenda-events/$eventId/attachments", emptyMap(), null).items ?: emptyList()

    // Multipart field is `file`.
    suspend fun addAgendaAttachment(uuid: String, eventId: Long, file: UploadFile): List<ProjectTaskMediaItem> =
        ApiClient.upload<ProjectAttachments>(
            session, ProjectAttachments::class.java, "$base/$uuid/agenda-events/$eventId/attachments", listOf(file.copy(field = "file"))
        ).items ?: emptyList()

    /**
     * The attachment is addressed by its media uuid, not a numeric id.
     */
    suspend fun deleteAgendaAttachment(uuid: String, eventId: Long, mediaUuid: String) {
        ApiClient.callVoid(session, "DELETE", "$base/$uuid/agenda-events/$eventId/attachments/$mediaUuid")
    }

    // ----- Payment schedules -----
    suspend fun schedules(uuid: String): List<ProjectSchedule> =
        ApiClient.call<ProjectSchedules>(session, ProjectSchedules::class.java, "GET", "$base/$uuid/payment-schedules", emptyMap(), null).schedules ?: emptyList()

    /**
     * The request is a PATCH with no body, so the schedule's new state comes only from the
     * response.
     */
    suspend fun markSchedulePaid(uuid: String, id: Long) =
        ApiClient.call<ProjectScheduleResult>(session, ProjectScheduleResult::class.java, "PATCH", "$base/$uuid/payment-schedules/$id/mark-paid", emptyMap(), null)

    // ----- Members -----
    suspend fun addMember(uuid: String, userId: Long, role: String) =
        ApiClient.call<ProjectUnit>(session, ProjectUnit::class.java, "POST", "$base/$uuid/members", emptyMap(), mapOf("user_id" to userId, "role" to role))

    /**
     * Only the role can be changed; the member is addressed by id in the path.
     */
    suspend fun updateMember(uuid: String, id: Long, role: String) =
        ApiClient.call<ProjectUnit>(session, ProjectUnit::class.java, "PATCH", "$base/$uuid/members/$id", emptyMap(), mapOf("role" to role))

    /**
     * The id here is the one used in the members route, which addMember does not take as input.
     */
    suspend fun removeMember(uuid: String, id: Long) {
        ApiClient.callVoid(session, "DELETE", "$base/$uuid/members/$id")
    }

    // ----- Create / delete -----
    suspend fun create(fields: Map<String, Any?>) =
        ApiClient.call<ProjectDetail>(session, ProjectDetail::class.java, "POST", base, emptyMap(), fields.filterValues { it != null })

    /**
     * This deletes the project itself at the base path plus the uuid, with no confirmation step.
     */
    suspend fun delete(uuid: String) {
        ApiClient.callVoid(session, "DELETE", "$base/$uuid")
    }
}
