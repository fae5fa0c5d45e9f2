package com.renmefen.mobile.ui.shell

import com.renmefen.mobile.data.ApiCacheBypass
import com.renmefen.mobile.data.ApiClient
import com.renmefen.mobile.data.SessionStore
import kotlinx.coroutines.withContext

class JulesReviewsRepository(private val session: SessionStore.Session) {

    private val base = "api/v1/mobile/ai/instructions"

    /** Revues d'une instruction, filtrées par statut si donné (lecture hors cache). */
    suspend fun list(instructionUuid: String, status: String?): InstructionReviewsDto =
        withContext(ApiCacheBypass) {
            // A null status sends no query parameters at all, not an empty status filter.
            ApiClient.call(session, InstructionReviewsDto::class.java,
                "GET", "$base/$instructionUuid/reviews",
                status?.let { mapOf("status" to it) } ?: emptyMap(), null)
        }

    /** Détail d'une revue (lecture hors cache). */
    suspend fun show(reviewUuid: String): InstructionReviewDto =
        withContext(ApiCacheBypass) {
            ApiClient.call(session, InstructionReviewDto::class.java,
                "GET", "$base/reviews/$reviewUuid", emptyMap(), null)
        }

    /** Vue d'ensemble des revues (lecture hors cache). */
    suspend fun overview(): ReviewsOverviewDto =
        withContext(ApiCacheBypass) {
            ApiClient.call(session, ReviewsOverviewDto::class.java,
                "GET", "$base/reviews", emptyMap(), null)
        }

    /** Approuve une revue. */
    suspend fun approve(reviewUuid: String): ReviewOutcome {
        // Approve sends no body; the relay pair is passed as is to ReviewsLogic.outcome to build
        // the result.
        val r = ApiClient.relay(session, "POST", "$base/reviews/$reviewUuid/approve", null)
        return ReviewsLogic.outcome(r.first, r.second)
    }

    /** Refuse une revue, avec un motif optionnel (vide = absent). */
    suspend fun reject(reviewUuid: String, note: String?): ReviewOutcome {
        val r = ApiClient.relay(session, "POST", "$base/reviews/$reviewUuid/reject",
            ApiClient.jsonString(mapOf("note" to note?.trim()?.takeIf { it.isNotEmpty() })))
        // Reject shares the same outcome mapping as approve, so both report server responses the
        // same way.
        return ReviewsLogic.outcome(r.first, r.second)
    }

    /** Approuve plusieurs revues en une fois. */
    suspend fun approveMany(uuids: List<String>): ReviewApproveManyDto =
        ApiClient.call(session, ReviewApproveManyDto::class.java,
            "POST", "$base/reviews/approve-many",
            emptyMap(), mapOf("uuids" to uuids))
}
