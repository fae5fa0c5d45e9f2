/*
 * Wraps the mobile messaging endpoints under one base path as suspend calls. Each method turns its
 * arguments into a query map and, for POSTs, a body, then passes them with the session to
 * ApiClient, which returns the typed response. Wrapper responses are cast and unwrapped to their
 * lists. No state is held beyond the session and the base path.
 */
package com.renmefen.mobile.ui.messaging

import com.renmefen.mobile.data.ApiClient
import com.renmefen.mobile.data.SessionStore
import com.renmefen.mobile.ui.ged.GedUser

class MessagingRepository(private val session: SessionStore.Session) {

    private val base = "api/v1/mobile/messaging"

    suspend fun conversations(query: String? = null, archived: Boolean = false,
                              scope: String? = null): MsgConversations {
        // Only filters that are set go into the query, so the defaults send none. archived is sent
        // as archived=1 only when true, and never as 0.
        val q = mutableMapOf<String, String>()
        if (!query.isNullOrEmpty()) q["q"] = query
        if (archived) q["archived"] = "1"
        if (!scope.isNullOrEmpty()) q["scope"] = scope
        return ApiClient.call(session, MsgConversations::class.java, "GET", "$base/conversations", q, null)
    }

    /** `read` est transmis au serveur sous la forme `read=1` / `read=0`. */
    suspend fun messages(uuid: String, beforeId: Long? = null,
                         afterId: Long? = null,
                         read: Boolean = true): List<MsgMessage> {
        // read is always sent, while each cursor is added only when it is non-null: beforeId = 42
        // gives read=1 and before_id=42.
        val q = mutableMapOf("read" to if (read) "1" else "0")
        if (beforeId != null) q["before_id"] = beforeId.toString()
        if (afterId != null) q["after_id"] = afterId.toString()
        // The response is cast to its wrapper type, and only its messages list is returned.
        return (ApiClient.call(session, MsgMessages::class.java, "GET", "$base/conversations/$uuid/messages", q, null) as MsgMessages).messages
    }

    suspend fun send(uuid: String, content: String, mediaIds: List<Long>,
                     folderId: Long? = null): MsgMessage {
        // Media ids and the optional folder travel in the body, sent with an empty query.
        return ApiClient.call(session, MsgMessage::class.java, "POST", "$base/conversations/$uuid/messages",
            emptyMap(), MsgSendBody(content, mediaIds, folderId))
    }

    suspend fun show(uuid: String): MsgConversation =
        ApiClient.call(session, MsgConversation::class.java, "GET", "$base/conversations/$uuid", emptyMap(), null)

    suspend fun linked(type: String): List<MsgLinkedItem> =
        (ApiClient.call(session, MsgLinkedItems::class.java, "GET", "$base/linked", mapOf("type" to type), null) as MsgLinkedItems).items

    suspend fun openLinked(type: String, uuid: String): MsgConversation =
        ApiClient.call(session, MsgConversation::class.java, "POST", "$base/linked/$type/$uuid", emptyMap(), null)

    suspend fun folders(uuid: String): MsgFolders =
        ApiClient.call(session, MsgFolders::class.java, "GET", "$base/conversations/$uuid/folders", emptyMap(), null)

    /**
     * Returns the unread total reported in the response, or 0 when that field is null.
     */
    suspend fun markRead(uuid: String): Int =
        (ApiClient.call(session, MsgUnread::class.java, "POST", "$base/conversations/$uuid/read", emptyMap(), null) as MsgUnread)
            .unreadTotal ?: 0

    suspend fun archive(uuid: String, archived: Boolean = true) {
        // The flag goes in the map passed to callVoid, so archive(uuid, false) passes
        // archived=false.
        ApiClient.callVoid(session, "POST", "$base/conversations/$uuid/archive",
            mapOf("archived" to archived))
    }

    suspend fun direct(userId: Long): MsgConversation =
        ApiClient.call(session, MsgConversation::class.java, "POST", "$base/conversations/direct",
            emptyMap(), mapOf("user_id" to userId))

    suspend fun group(name: String, description: String, userIds: List<Long>): MsgConversation =
        ApiClient.call(session, MsgConversation::class.java, "POST", "$base/conversations/group",
            emptyMap(), MsgGroupBody(name, description, userIds))

    /**
     * An empty query sends no q parameter at all rather than an empty one.
     */
    suspend fun users(query: String = ""): List<GedUser> =
        (ApiClient.call(session, MsgUsers::class.java, "GET", "$base/users",
            if (query.isEmpty()) emptyMap() else mapOf("q" to query), null) as MsgUsers).users
}
