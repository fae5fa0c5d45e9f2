/*
 * Wraps the mobile AI memory endpoints for one session through ApiClient: listing stored memories,
 * deleting one by id, and deleting the whole conversation history.
 */
package com.renmefen.mobile.ui.shell

import com.renmefen.mobile.data.ApiCacheBypass
import com.renmefen.mobile.data.ApiClient
import com.renmefen.mobile.data.SessionStore
import kotlinx.coroutines.withContext

/**
 * Accès à la mémoire persistante Jules (`/api/v1/mobile/ai/memories`).
 */
class JulesMemoryRepository(private val session: SessionStore.Session) {

    /**
     * Only this read runs inside the ApiCacheBypass context; the two DELETE calls below keep the
     * caller's context.
     */
    suspend fun memories(): AiMemoriesResponse = withContext(ApiCacheBypass) {
        ApiClient.call(
            session, AiMemoriesResponse::class.java, "GET",
            "api/v1/mobile/ai/memories",
            emptyMap(), null,
        )
    }

    /**
     * The id is placed directly in the path, so 42 gives api/v1/mobile/ai/memories/42; no response
     * body is read.
     */
    suspend fun forget(id: Long) {
        ApiClient.callVoid(session, "DELETE", "api/v1/mobile/ai/memories/$id")
    }

    /** Efface l'historique de conversation. */
    suspend fun deleteAllConversations(): AiConversationsDeleted =
        ApiClient.call(
            session, AiConversationsDeleted::class.java, "DELETE",
            "api/v1/mobile/ai/conversations",
            emptyMap(), null,
        )
}
