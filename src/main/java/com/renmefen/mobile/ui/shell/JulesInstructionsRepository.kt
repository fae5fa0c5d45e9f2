/*
 * Wraps the mobile AI instructions endpoints for one session, sending each request through
 * ApiClient with that session. Listing, detail, dry-run and estimate calls decode straight into
 * typed DTOs. Draft, create and update decode into a raw string-keyed map that InstructionsLogic
 * turns into results. Any call that sends a draft wraps it with InstructionsLogic.draftBody under
 * a "draft" key. Backfill and action calls return an Ack, and reads can skip the cache by running
 * inside the ApiCacheBypass context.
 */
package com.renmefen.mobile.ui.shell

import com.renmefen.mobile.data.Ack
import com.renmefen.mobile.data.ApiCacheBypass
import com.renmefen.mobile.data.ApiClient
import com.renmefen.mobile.data.SessionStore
import com.squareup.moshi.Types
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/** Logic léger CRUD Jules → endpoints api/v1/mobile/ai/instructions (réemploie DTO + InstructionsLogic). */
class JulesInstructionsRepository(private val session: SessionStore.Session) {
    private val base = "api/v1/mobile/ai/instructions"
    /**
     * Moshi type for Map<String, Any>, used when the response is parsed by InstructionsLogic
     * rather than bound to a DTO.
     */
    private val mapType = Types.newParameterizedType(
        Map::class.java, java.lang.String::class.java, Any::class.java,
    )

    /**
     * Both branches make the same GET with scope as a parameter; fresh=true only runs it inside
     * ApiCacheBypass.
     */
    suspend fun list(scope: String, fresh: Boolean = false): InstructionsListDto =
        if (fresh) withContext(ApiCacheBypass) {
            ApiClient.call(session, InstructionsListDto::class.java, "GET", base, mapOf("scope" to scope), null)
        } else {
            ApiClient.call(session, InstructionsListDto::class.java, "GET", base, mapOf("scope" to scope), null)
        }

    /** Charge `scope=mine` et `scope=company` en parallèle ; un échec sur `company`
     *  se dégrade en `null` au lieu de faire échouer l'ensemble. */
    suspend fun mineAndCompany(fresh: Boolean): Pair<InstructionsListDto, InstructionsListDto?> =
        coroutineScope {
            val mine = async { list("mine", fresh) }
            // A failed company list becomes null, while a failure in mine propagates out of
            // coroutineScope and cancels the company request.
            val company = async { runCatching { list("company", fresh) }.getOrNull() }
            mine.await() to company.await()
        }

    /**
     * Detail reads always bypass the cache, so an instruction is fetched fresh each time.
     */
    suspend fun show(uuid: String): InstructionDto =
        withContext(ApiCacheBypass) {
            ApiClient.call(session, InstructionDto::class.java, "GET", "$base/$uuid", emptyMap(), null)
        }

    suspend fun draft(text: String, scope: String): InstructionDraftResult {
        val raw: Map<String, Any?> =
            ApiClient.call(
                session,
                mapType,
                "POST",
                "$base/draft",
                body = mapOf("text" to text, "scope" to scope),
            )
        // The server turns free text and scope into a draft, and draftResult reads it from the raw
        // map.
        return InstructionsLogic.draftResult(raw)
    }

    suspend fun dryRun(d: InstructionDraft): DryRunResultDto = ApiClient.call(
        session, DryRunResultDto::class.java, "POST", "$base/dry-run", emptyMap(),
        body = mapOf("draft" to InstructionsLogic.draftBody(d)),
    )

    suspend fun create(d: InstructionDraft): InstructionSaved {
        val raw: Map<String, Any?> =
            ApiClient.call(
                session,
                mapType,
                "POST",
                base,
                body = mapOf("draft" to InstructionsLogic.draftBody(d)),
            )
        return InstructionsLogic.saved(raw)
    }

    suspend fun update(uuid: String, d: InstructionDraft): InstructionSaved {
        val raw: Map<String, Any?> =
            ApiClient.call(
                session,
                mapType,
                "PUT",
                "$base/$uuid",
                body = mapOf("draft" to InstructionsLogic.draftBody(d)),
            )
        return InstructionsLogic.saved(raw)
    }

    /**
     * Shares its endpoint with backfillEstimateFor; this form sends an unsaved draft instead of an
     * instruction_uuid.
     */
    suspend fun backfillEstimate(d: InstructionDraft, since: String): BackfillEstimateDto = ApiClient.call(
        session, BackfillEstimateDto::class.java, "POST", "$base/backfill-estimate", emptyMap(),
        body = mapOf("draft" to InstructionsLogic.draftBody(d), "since" to since),
    )

    /** Estimation directe pour une instruction sauvegardée, désignée par son UUID. */
    suspend fun backfillEstimateFor(uuid: String, since: String): BackfillEstimateDto = ApiClient.call(
        session, BackfillEstimateDto::class.java, "POST", "$base/backfill-estimate", emptyMap(),
        body = mapOf("instruction_uuid" to uuid, "since" to since),
    )

    /**
     * since and mode go as parameters with no body, and mode is "review" unless the caller sets
     * it.
     */
    suspend fun backfill(uuid: String, since: String, mode: String = "review"): Ack = ApiClient.callAck(
        session, "POST", "$base/$uuid/backfill", mapOf("since" to since, "mode" to mode),
    )

    suspend fun cancelBackfill(uuid: String): Ack =
        ApiClient.callAck(session, "POST", "$base/$uuid/backfill/cancel")

    /**
     * action is appended as a path segment after the uuid, so the caller's string alone picks the
     * endpoint.
     */
    suspend fun act(uuid: String, action: String): Ack =
        ApiClient.callAck(session, "POST", "$base/$uuid/$action")
}
