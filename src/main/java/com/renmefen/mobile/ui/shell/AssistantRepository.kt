/*
 * Wraps the search and AI endpoints of the mobile API for one session, passing each request to
 * ApiClient with the session, the path and the class to decode into. Most methods are single
 * suspend calls. chatStream instead opens a streaming request, turns each SSE line into a
 * JulesEvent and runs on the IO dispatcher. Reads wrapped in withContext(ApiCacheBypass) skip the
 * read cache. A stream that starts successfully purges the session's cached reads, because sending
 * a message changes the business context.
 */
package com.renmefen.mobile.ui.shell

import com.renmefen.mobile.data.ApiCacheBypass
import com.renmefen.mobile.data.ApiClient
import com.renmefen.mobile.data.ApiErrorMessages
import com.renmefen.mobile.data.ApiException
import com.renmefen.mobile.data.ApiReadCache
import com.renmefen.mobile.data.Emulator
import com.renmefen.mobile.data.SessionStore

import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.UnknownHostException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext

/**
 * Accès mobile léger aux endpoints IA de l'application.
 */
class AssistantRepository(private val session: SessionStore.Session) {

    val sessionId: String get() = session.id

    /** Avatar/média potentiellement relatif : l'application le résout sur l'hôte API. */
    fun absoluteUrl(url: String): String =
        if (url.startsWith("http://") || url.startsWith("https://")) url
        else Emulator.rewrite(session.baseUrl).trimEnd('/') + "/" + url.trimStart('/')

    suspend fun search(q: String): SearchResponse =
        ApiClient.call(
            session,
            SearchResponse::class.java,
            path = "api/v1/mobile/search",
            query = mapOf("q" to q),
        )

    suspend fun agents(): AiAgentsResponse =
        ApiClient.call(session, AiAgentsResponse::class.java, path = "api/v1/mobile/ai/agents")

    /**
     * Builds the body shared by chat and chatStream, so both endpoints always receive the same
     * fields. A null context yields null "context" and "screen" entries. new_conversation is
     * either true or null and is never false.
     */
    private fun chatBody(
        message: String,
        conversationId: Long?,
        context: AiScreenContext?,
        newConversation: Boolean,
    ): Map<String, Any?> = mapOf(
        "message" to message,
        "conversation_id" to conversationId,
        "context" to context?.toMap(),
        "screen" to context?.screenMap(),
        "new_conversation" to (if (newConversation) true else null),
    )

    suspend fun chat(
        message: String,
        conversationId: Long?,
        context: AiScreenContext?,
        newConversation: Boolean = false,
    ): AiChatResponse =
        ApiClient.call(
            session,
            AiChatResponse::class.java,
            "POST",
            "api/v1/mobile/ai/chat",
            body = chatBody(message, conversationId, context, newConversation),
        )

    /**
     * Version progressive de [chat] : emet les [JulesEvent] au fil de l'eau depuis
     * `/chat/stream` (SSE). Lance [JulesStreamUnavailable] si streaming impossible.
     */
    fun chatStream(
        message: String,
        conversationId: Long?,
        context: AiScreenContext?,
        newConversation: Boolean = false,
    ): Flow<JulesEvent> = flow {
        // The call is only created here, not run. This lets the cancel hook below be registered
        // before execute blocks.
        val call = ApiClient.streamCall(
            session,
            "api/v1/mobile/ai/chat/stream",
            chatBody(message, conversationId, context, newConversation),
        )
        // Annuler la collecte annule l'appel.
        currentCoroutineContext()[Job]?.invokeOnCompletion { call.cancel() }
        // execute is a blocking call, which is acceptable only because flowOn moves this flow body
        // onto Dispatchers.IO.
        val response = try {
            call.execute()
        } catch (e: IOException) {
            // Only failures to reach the host count as the stream being unavailable: refused
            // connection, unknown host or no route. Any other IOException, such as a timeout,
            // becomes a NETWORK ApiException instead.
            val unavailable = e is ConnectException ||
                e is UnknownHostException ||
                e is NoRouteToHostException
            if (unavailable) throw JulesStreamUnavailable(e)
            throw ApiException("NETWORK", ApiErrorMessages.network(e))
        }
        // use closes the response, and so its body source, when the block ends normally, throws,
        // or the collection is cancelled.
        response.use { r ->
            // Un envoi réussi modifie le contexte métier : purger les lectures
            // mises en cache.
            if (r.isSuccessful) ApiReadCache.invalidateContext(session)
            if (!r.isSuccessful) {
                val httpCode = r.code
                // The error body is read whole, or taken as empty when absent, so that errorOf can
                // build an ApiException from it and the HTTP code.
                val errorBody = r.body?.string().orEmpty()
                val error = ApiClient.errorOf(httpCode, errorBody)
                // Authentification ou mise à jour obligatoire = échec définitif,
                // à remonter tel quel. Tout le reste signale le canal indisponible.
                if (error.isUnauthenticated || error.code == "APP_UPDATE_REQUIRED") throw error
                throw JulesStreamUnavailable(error)
            }
            // A successful response with no body is treated as an unavailable stream rather than
            // as an empty reply.
            val source = r.body?.source()
                ?: throw JulesStreamUnavailable(ApiException("EMPTY", "Flux vide"))
            try {
                while (true) {
                    // readUtf8Line returns null at end of stream, which ends the loop. Lines for
                    // which parseJulesSseLine returns null produce no event and are skipped.
                    val line = source.readUtf8Line() ?: break
                    val event = parseJulesSseLine(line) ?: continue
                    emit(event)
                }
            } catch (e: IOException) {
                // Once reading has begun and events may already have been emitted, an interruption
                // is reported as a NETWORK ApiException, not as JulesStreamUnavailable.
                throw ApiException("NETWORK", "La réponse de Jules a été interrompue (${e.message ?: "réseau"}).")
            }
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Valide une proposition. [viaVoice] signale au serveur une validation
     * par la voix (`via = voice`).
     */
    @Throws(ApiException::class)
    suspend fun confirm(token: String, viaVoice: Boolean = false): Pair<AiConfirmResponse, String?> {
        // The "via" key is only present for voice confirmation, so a normal confirmation sends the
        // token alone.
        val body = if (viaVoice) mapOf("token" to token, "via" to "voice") else mapOf("token" to token)
        // callWithMessage returns the decoded response paired with a nullable message string, and
        // that pair is returned unchanged.
        val call = ApiClient.callWithMessage<AiConfirmResponse>(
            session,
            AiConfirmResponse::class.java,
            "POST",
            "api/v1/mobile/ai/confirm",
            body = body,
        )
        return call
    }

    /**
     * Écarte une proposition sans la valider.
     */
    @Throws(ApiException::class)
    suspend fun discard(token: String) {
        // The response is decoded as an untyped map and ignored, so only a thrown ApiException
        // tells the caller that the discard failed.
        ApiClient.callWithMessage<Map<*, *>>(
            session,
            Map::class.java,
            "POST",
            "api/v1/mobile/ai/discard",
            body = mapOf("token" to token),
        )
    }

    suspend fun conversations(): AiConversationsResponse =
        ApiClient.call(session, AiConversationsResponse::class.java, path = "api/v1/mobile/ai/conversations")

    /**
     * Même lecture, mais délibérément NON mise en cache.
     */
    suspend fun conversationsFresh(): AiConversationsResponse = withContext(ApiCacheBypass) { conversations() }

    /**
     * Null module or type entries are filtered out of the query, while the id is always sent. For
     * example, module "crm", type null and id 7 give context_module=crm and context_id=7.
     */
    suspend fun conversations(module: String?, type: String?, id: Long): AiConversationsResponse =
        ApiClient.call(
            session,
            AiConversationsResponse::class.java,
            path = "api/v1/mobile/ai/conversations",
            query = mapOf(
                "context_module" to module,
                "context_type" to type,
                "context_id" to id.toString(),
            ).filterValues { it != null } as Map<String, String>,
        )

    /**
     * The conversation id is placed in the path rather than in the query.
     */
    suspend fun messages(conversationId: Long): AiMessagesResponse =
        ApiClient.call(
            session,
            AiMessagesResponse::class.java,
            path = "api/v1/mobile/ai/conversations/$conversationId/messages",
        )

    // --- Jules Memory ------------------------------------------------------
    // Lectures "fraîches" : elles contournent le cache.

    suspend fun block(): JulesBlockDto =
        withContext(ApiCacheBypass) {
            // Like journal, this read runs under ApiCacheBypass, so every call goes to the server.
            ApiClient.call(session, JulesBlockDto::class.java, path = "api/v1/mobile/ai/block")
        }

    suspend fun journal(): JulesJournalDto =
        withContext(ApiCacheBypass) {
            ApiClient.call(session, JulesJournalDto::class.java, path = "api/v1/mobile/ai/journal")
        }

    /**
     * The POST sends an empty map as its body, and the journal entry id is placed in the path. As
     * with confirm, the result pairs the decoded DTO with a nullable message.
     */
    @Throws(ApiException::class)
    suspend fun undo(id: Long): Pair<JulesUndoDto, String?> =
        ApiClient.callWithMessage(
            session,
            JulesUndoDto::class.java,
            "POST",
            "api/v1/mobile/ai/journal/$id/undo",
            body = emptyMap<String, Any?>(),
        )
}
