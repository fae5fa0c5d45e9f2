/*
 * Wraps the mobile notes HTTP endpoints for one session. Each method builds a path under base,
 * plus an optional query or body map, and passes it to ApiClient with the session given at
 * construction. Responses are unwrapped to their single payload field. List getters turn a missing
 * list into an empty list, and single-item calls return null when the field is absent. A null
 * optional argument leaves that key out of the request rather than sending a null value.
 */
package com.renmefen.mobile.ui.notes

import com.renmefen.mobile.data.ApiClient
import com.renmefen.mobile.data.SessionStore
import com.renmefen.mobile.data.UploadFile

class NotesRepository(private val session: SessionStore.Session) {
    /**
     * Relative root that every endpoint appends to, e.g. shares of note 42 resolve to
     * api/v1/mobile/notes/42/shares.
     */
    private val base = "api/v1/mobile/notes"

    suspend fun index(tab: String, search: String? = null): List<NoteDto> {
        val q = mutableMapOf("tab" to tab)
        // A null, empty or whitespace-only search is dropped, so index("all", "  ") sends only the
        // tab parameter.
        if (!search.isNullOrBlank()) q["search"] = search
        return ApiClient.call<NotesListResponse>(session, "GET", base, query = q).notes ?: emptyList()
    }

    suspend fun show(id: Long): NoteDto? =
        ApiClient.call<NoteResponse>(session, "GET", "$base/$id").note

    suspend fun create(title: String, content: String? = null, color: String? = null, isPinned: Boolean? = null): NoteDto? {
        val body = mutableMapOf<String, Any>("title" to title)
        // Only supplied optional fields are added, so create("A") sends just {title: A}.
        content?.let { body["content"] = it }; color?.let { body["color"] = it }
        isPinned?.let { body["is_pinned"] = it }
        return ApiClient.call<NoteResponse>(session, "POST", base, body = body).note
    }

    suspend fun update(
        id: Long,
        title: String? = null,
        content: String? = null,
        color: String? = null,
        isArchived: Boolean? = null,
        expectedUpdatedAt: String? = null,
    ): NoteDto? {
        // Starts empty so only non-null arguments are sent; update(id) with no other arguments
        // issues a PATCH with an empty body, and expected_updated_at appears only when the caller
        // passes it.
        val body = mutableMapOf<String, Any>()
        title?.let { body["title"] = it }; content?.let { body["content"] = it }
        color?.let { body["color"] = it }; isArchived?.let { body["is_archived"] = it }
        expectedUpdatedAt?.let { body["expected_updated_at"] = it }
        return ApiClient.call<NoteResponse>(session, "PATCH", "$base/$id", body = body).note
    }

    /**
     * No payload field is read from the response, unlike the call-based methods.
     */
    suspend fun delete(id: Long) = ApiClient.callVoid(session, "DELETE", "$base/$id")

    /**
     * With isPinned null the body itself is null, so no is_pinned field is sent; true or false is
     * sent as given.
     */
    suspend fun pin(id: Long, isPinned: Boolean? = null): NoteDto? =
        ApiClient.call<NoteResponse>(session, "POST", "$base/$id/pin", body = isPinned?.let { mapOf("is_pinned" to it) }).note

    /**
     * Same pattern as pin: a null isArchived sends no body at all.
     */
    suspend fun archive(id: Long, isArchived: Boolean? = null): NoteDto? =
        ApiClient.call<NoteResponse>(session, "POST", "$base/$id/archive", body = isArchived?.let { mapOf("is_archived" to it) }).note

    // Shares
    suspend fun shares(id: Long): List<NoteShareDto> =
        ApiClient.call<NoteSharesResponse>(session, "GET", "$base/$id/shares").shares ?: emptyList()

    suspend fun addShare(id: Long, userId: Long, permission: String): NoteShareDto? =
        ApiClient.call<NoteShareResponse>(session, "POST", "$base/$id/shares",
            body = mapOf("user_id" to userId, "permission" to permission)).share

    suspend fun removeShare(id: Long, shareId: Long) =
        ApiClient.callVoid(session, "DELETE", "$base/$id/shares/$shareId")

    /**
     * Not tied to a note id; the query text goes out as q and results come from the items field.
     */
    suspend fun searchUsers(query: String): List<NoteUserDto> =
        ApiClient.call<NoteUsersSearchResponse>(session, "GET", "$base/users/search",
            query = mapOf("q" to query)).items ?: emptyList()

    // Comments
    suspend fun comments(id: Long): List<NoteCommentDto> =
        ApiClient.call<NoteCommentsResponse>(session, "GET", "$base/$id/comments").comments ?: emptyList()

    suspend fun addComment(id: Long, content: String): NoteCommentDto? =
        ApiClient.call<NoteCommentResponse>(session, "POST", "$base/$id/comments",
            body = mapOf("content" to content)).comment

    suspend fun removeComment(id: Long, commentId: Long) =
        ApiClient.callVoid(session, "DELETE", "$base/$id/comments/$commentId")

    // Checklist
    suspend fun checklist(id: Long): List<NoteChecklistDto> =
        ApiClient.call<NoteChecklistListResponse>(session, "GET", "$base/$id/checklist").items ?: emptyList()

    suspend fun addChecklistItem(id: Long, content: String): NoteChecklistDto? =
        ApiClient.call<NoteChecklistItemResponse>(session, "POST", "$base/$id/checklist",
            body = mapOf("content" to content)).item

    /**
     * Same partial-body rule as update: only non-null content and is_completed are sent.
     */
    suspend fun updateChecklistItem(id: Long, itemId: Long, content: String? = null, isCompleted: Boolean? = null): NoteChecklistDto? {
        val body = mutableMapOf<String, Any>()
        content?.let { body["content"] = it }; isCompleted?.let { body["is_completed"] = it }
        return ApiClient.call<NoteChecklistItemResponse>(session, "PATCH", "$base/$id/checklist/$itemId", body = body).item
    }

    suspend fun removeChecklistItem(id: Long, itemId: Long) =
        ApiClient.callVoid(session, "DELETE", "$base/$id/checklist/$itemId")

    // Pièces jointes
    suspend fun attachments(id: Long): List<NoteAttachmentDto> =
        ApiClient.call<NoteAttachmentsListResponse>(session, "GET", "$base/$id/attachments").items ?: emptyList()

    /**
     * Goes through the upload path instead of call, passing the response class explicitly and
     * wrapping the single file in a one-element list.
     */
    suspend fun addAttachment(id: Long, file: UploadFile): NoteAttachmentDto? =
        ApiClient.upload<NoteAttachmentItemResponse>(session, NoteAttachmentItemResponse::class.java, "$base/$id/attachments",
            files = listOf(file)).item

    suspend fun removeAttachment(id: Long, attachmentId: Long) =
        ApiClient.callVoid(session, "DELETE", "$base/$id/attachments/$attachmentId")
}
