package com.renmefen.mobile.ui.timesheets

import com.renmefen.mobile.data.ApiClient
import com.renmefen.mobile.data.SessionStore

/**
 * Accès REST aux temps (timesheets) : semaines, lignes de temps, pointages,
 * suggestions et validation d'équipe. Chemins composés sous [base] pour la
 * [SessionStore.Session] donnée.
 */
class TimesheetRepository(internal val session: SessionStore.Session) {

    /**
     * This is a relative path that every endpoint below is built under, so changing it moves all
     * of them.
     */
    private val base = "api/v1/mobile/timesheets"

    /** La semaine du `date` donné (ISO) ; sans date, aucun paramètre n'est envoyé. */
    suspend fun week(date: String? = null): TsWeek =
        ApiClient.call(
            session, TsWeek::class.java, "GET",
            "$base/week", date?.let { mapOf("date" to it) }.orEmpty(), null,
        )

    /** Liste paginée des semaines. */
    suspend fun weeks(page: Int = 1): TsWeeksPage =
        ApiClient.call(session, TsWeeksPage::class.java, "GET", "$base/weeks", mapOf("page" to page.toString()), null)

    /** Une semaine par son id. */
    suspend fun weekById(id: Long): TsWeek =
        ApiClient.call(session, TsWeek::class.java, "GET", "$base/weeks/$id", emptyMap(), null)

    /** Demande au serveur de rafraîchir les pointages de la semaine `id`. */
    suspend fun refreshWeekPresences(id: Long): TsWeekPresencesRefresh =
        ApiClient.call(session, TsWeekPresencesRefresh::class.java, "POST", "$base/weeks/$id/presences/refresh", emptyMap(), null)

    /** Options de saisie des temps. */
    suspend fun options(): TsOptions =
        ApiClient.call(session, TsOptions::class.java, "GET", "$base/options", emptyMap(), null)

    /** Pointages du jour `date`, lus sans rafraîchissement (`refresh=0`). */
    suspend fun presences(date: String): TsPresencesPayload =
        ApiClient.call(session, TsPresencesPayload::class.java, "GET", "$base/presences", mapOf("date" to date, "refresh" to "0"), null)

    /**
     * Pointages du jour `date`. Si [serverRefresh], un rafraîchissement est
     * d'abord demandé au serveur et la lecture se fait avec `refresh=0` ;
     * sinon la lecture elle-même demande le rafraîchissement (`refresh=1`).
     */
    suspend fun detectPresences(date: String, serverRefresh: Boolean): TsPresencesPayload {
        // The refresh POST has to finish before the read below, so the GET returns pointages that
        // already include it. With this path the read then sends refresh=0, so a refresh is asked
        // for only once.
        if (serverRefresh) {
            ApiClient.callVoid(session, "POST", "$base/presences/refresh", mapOf("date" to date))
        }
        // Exactly one request per call asks for a refresh: true sends the POST and then refresh=0,
        // false sends refresh=1 on this read.
        return ApiClient.call(
            session, TsPresencesPayload::class.java, "GET",
            "$base/presences", mapOf("date" to date, "refresh" to if (serverRefresh) "0" else "1"), null,
        )
    }

    /** Crée une ligne de temps. Renvoie la semaine mise à jour. */
    suspend fun createEntry(input: TsEntryInput): TsWeek =
        ApiClient.call(session, TsWeek::class.java, "POST", entryPath(null), emptyMap(), input)

    /** Modifie une ligne de temps. Renvoie la semaine mise à jour. */
    suspend fun updateEntry(id: Long, input: TsEntryInput): TsWeek =
        ApiClient.call(session, TsWeek::class.java, "PUT", entryPath(id), emptyMap(), input)

    /** Supprime une ligne de temps. Renvoie la semaine mise à jour. */
    suspend fun deleteEntry(id: Long): TsWeek =
        ApiClient.call(session, TsWeek::class.java, "DELETE", "$base/entries/$id", emptyMap(), null)

    /** Soumet la semaine `weekId` à validation. Renvoie la semaine mise à jour. */
    suspend fun submit(weekId: Long): TsWeek =
        ApiClient.call(session, TsWeek::class.java, "POST", "$base/weeks/$weekId/submit", emptyMap(), null)

    /** Présences de l'équipe. */
    suspend fun teamPresences(): TeamPresencesDto =
        ApiClient.call(session, TeamPresencesDto::class.java, "GET", "$base/team/presences", emptyMap(), null)

    /** Semaines de l'équipe, filtrées au besoin par statut, collaborateur ou début de semaine. */
    suspend fun teamWeeks(status: String? = null, userId: Long? = null, weekStart: String? = null): TeamWeeksDto {
        // Only supplied filters become parameters. With none, the query is empty and no filter is
        // sent.
        val q = buildMap<String, String> {
            status?.let { put("status", it) }
            userId?.let { put("user_id", it.toString()) }
            weekStart?.let { put("week_start", it) }
        }
        return ApiClient.call(session, TeamWeeksDto::class.java, "GET", "$base/team/weeks", q, null)
    }

    /** Refuse une ligne détectée. */
    suspend fun rejectSuggestion(id: Long) {
        ApiClient.callVoid(session, "POST", "$base/suggestions/$id/reject")
    }

    /** Accepte une ligne détectée. */
    suspend fun acceptSuggestion(id: Long) {
        ApiClient.callVoid(session, "POST", "$base/suggestions/$id/accept")
    }

    /**
     * Accepte une ligne détectée depuis le mode équipe. [hours] et
     * [description] (rognée, ignorée si vide) ne sont envoyés que s'ils sont fournis.
     */
    suspend fun acceptTeamSuggestion(id: Long, hours: Double?, description: String?) {
        val body = buildMap<String, Any?> {
            // Only null is skipped here, so 0.0 hours is still sent.
            hours?.let { put("hours", it) }
            // Text that is whitespace only counts as absent: "  " sends no description key, while
            // " note " is sent as "note".
            description?.trim()?.takeIf { it.isNotBlank() }?.let { put("description", it) }
        }
        // When both values are absent the body is an empty map, not null, unlike the plain accept
        // above, which passes no body.
        ApiClient.callVoid(session, "POST", "$base/suggestions/$id/accept", body)
    }

    /** Approuve une semaine soumise. */
    suspend fun approveWeek(id: Long): TsReviewResult =
        ApiClient.call(session, TsReviewResult::class.java, "POST", "$base/weeks/$id/approve", emptyMap(), null)

    /** Renvoie une semaine au collaborateur, avec un commentaire facultatif limité à 500 caractères. */
    suspend fun rejectWeek(id: Long, comment: String? = null): TsReviewResult =
        ApiClient.call(
            session, TsReviewResult::class.java, "POST", "$base/weeks/$id/reject", emptyMap(),
            comment?.trim()?.takeIf { it.isNotBlank() }?.let { mapOf("review_comment" to it.take(500)) },
        )

    /**
     * Chemin REST des entrées : `entries` (création) ou `entries/{id}` (id non
     * nul — mise à jour).
     */
    fun entryPath(id: Long?): String =
        if (id == null) "$base/entries" else "$base/entries/$id"
}
