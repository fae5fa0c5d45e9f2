/*
 * Wraps the mobile "appels-offres" endpoints as suspend calls over ApiClient, each made with the
 * SessionStore.Session given at construction. Reads go through ApiClient.call with a response
 * class, writes whose reply is ignored go through callVoid, and obligation proofs go through
 * multipart upload. Paths are built from the base prefix, the tender uuid and, for members and
 * obligations, a numeric id; forCustomer alone uses a customer-scoped path. Besides the session
 * and the prefix, no state is kept between calls.
 */
package com.renmefen.mobile.ui.appelsoffres

import com.renmefen.mobile.data.ApiClient
import com.renmefen.mobile.data.ApiException
import com.renmefen.mobile.data.SessionStore
import com.renmefen.mobile.data.UploadFile
import com.renmefen.mobile.ui.affaires.AMembers
import com.renmefen.mobile.ui.affaires.AffaireChiffrage
import com.renmefen.mobile.ui.affaires.AffaireStatusResponse
import com.renmefen.mobile.ui.affaires.ObligationToggleResponse

/**
 * Accès au module Appels d'offres (préfixe d'URL `/appels-offres`).
 * Types de réponse partagés avec le module Affaires.
 */
class AppelOffreRepository(private val session: SessionStore.Session) {

    /**
     * Relative prefix with no leading slash, shared by every route here except forCustomer.
     */
    private val base = "api/v1/mobile/appels-offres"

    suspend fun list(
        search: String? = null,
        status: String? = null,
        sort: String? = null,
        dir: String = "asc",
        page: Int = 1,
        perPage: Int = 40,
        showArchived: Boolean = false,
        managerId: Long? = null,
        customerId: String? = null,
        extra: Map<String, String> = emptyMap(),
    ): AoList {
        // page and per_page are always sent, and the other keys only when set; for example
        // list(search = "x") sends page=1, per_page=40, search=x.
        val q = mutableMapOf("page" to page.toString(), "per_page" to perPage.toString())
        // dir is sent only together with a non-blank sort, so a dir given without a sort is
        // dropped.
        if (!sort.isNullOrBlank()) {
            q["sort"] = sort
            q["dir"] = dir
        }
        if (!search.isNullOrBlank()) q["search"] = search
        if (!status.isNullOrBlank()) q["status"] = status
        if (showArchived) q["show_archived"] = "1"
        if (managerId != null) q["manager_id"] = managerId.toString()
        if (!customerId.isNullOrBlank()) q["customer_id"] = customerId
        // extra is applied last, so its keys override any set above; for example extra =
        // mapOf("page" to "3") replaces page=1.
        q.putAll(extra)
        return ApiClient.call(session, AoList::class.java, "GET", base, q, null)
    }

    suspend fun show(uuid: String): AoDetail =
        ApiClient.call(session, AoDetail::class.java, "GET", "$base/$uuid", emptyMap(), null)

    // --- Équipe ---
    suspend fun members(uuid: String): AMembers =
        ApiClient.call(session, AMembers::class.java, "GET", "$base/$uuid/members", emptyMap(), null)
    suspend fun addMember(uuid: String, userId: Long, role: String) {
        ApiClient.callVoid(session, "POST", "$base/$uuid/members",
            mapOf("user_id" to userId, "role" to role))
    }
    suspend fun updateMember(uuid: String, id: Long, role: String, hourlyRate: Double?) {
        // A null hourlyRate leaves the key out of the PATCH body instead of sending it as null.
        val b = buildMap<String, Any?> {
            put("role", role)
            if (hourlyRate != null) put("hourly_rate", hourlyRate)
        }
        ApiClient.callVoid(session, "PATCH", "$base/$uuid/members/$id", b)
    }
    suspend fun removeMember(uuid: String, id: Long) {
        ApiClient.callVoid(session, "DELETE", "$base/$uuid/members/$id")
    }

    /**
     * Null values are filtered out, so a null field is omitted rather than sent as null; the same
     * holds for update.
     */
    suspend fun create(fields: Map<String, Any?>): AoDetail =
        ApiClient.call(session, AoDetail::class.java, "POST", base, emptyMap(), fields.filterValues { it != null })

    suspend fun update(uuid: String, fields: Map<String, Any?>): AoDetail =
        ApiClient.call(session, AoDetail::class.java, "PATCH", "$base/$uuid", emptyMap(), fields.filterValues { it != null })

    suspend fun updateStatus(uuid: String, status: String): AffaireStatusResponse =
        ApiClient.call(session, AffaireStatusResponse::class.java, "PATCH", "$base/$uuid/status", emptyMap(), mapOf("status" to status))

    /**
     * Posts an empty map as the body and decodes the reply as AoWinResponse.
     */
    suspend fun win(uuid: String): AoWinResponse =
        ApiClient.call(session, AoWinResponse::class.java, "POST", "$base/$uuid/win", emptyMap(), emptyMap<String, Any>())

    /**
     * The body is an empty map when motif is null or blank.
     */
    suspend fun lose(uuid: String, motif: String?) {
        ApiClient.callVoid(session, "POST", "$base/$uuid/lose",
            body = buildMap<String, Any?> { if (!motif.isNullOrBlank()) put("motif_perte", motif) })
    }

    /**
     * Without a proof file, sends a JSON body with a boolean is_done; with one, sends multipart
     * fields where is_done becomes the string "1" or "0".
     */
    suspend fun toggleObligation(uuid: String, id: Long, isDone: Boolean, note: String?, proof: UploadFile?) {
        val path = "$base/$uuid/obligations/$id"
        if (proof == null) {
            ApiClient.callVoid(session, "POST", path,
                body = buildMap<String, Any?> {
                    put("is_done", isDone)
                    if (!note.isNullOrBlank()) put("proof_note", note)
                })
        } else {
            val fields = buildMap<String, String> {
                put("is_done", if (isDone) "1" else "0")
                if (!note.isNullOrBlank()) put("proof_note", note)
            }
            // Only a completion tries the /validate route, with the file field renamed to
            // proof_file and proof_type=file added, returning on success. An ApiException whose
            // isRouteMissing is true falls through to the plain upload, and any other error is
            // rethrown. A non-completion goes straight to the plain upload, keeping the proof's
            // own field name.
            if (isDone) {
                // Route dédiée à la validation ; repli sur la route simple si elle n'existe pas.
                try {
                    ApiClient.upload<Any>(session, Any::class.java, "$path/validate",
                        files = listOf(proof.copy(field = "proof_file")),
                        fields = fields + ("proof_type" to "file"))
                    return
                } catch (e: ApiException) {
                    if (!e.isRouteMissing) throw e
                }
            }
            // The parsed ObligationToggleResponse is not returned, so callers see only success or
            // an exception.
            ApiClient.upload(session, ObligationToggleResponse::class.java,
                path, files = listOf(proof), fields = fields)
        }
    }

    suspend fun addObligation(uuid: String, label: String, requiresProof: Boolean, dueDate: String?) {
        ApiClient.callVoid(session, "POST", "$base/$uuid/obligations",
            body = buildMap<String, Any?> {
                put("label", label)
                put("requires_proof", requiresProof)
                // dueDate is passed through as the given string with no format check here.
                if (dueDate != null) put("due_date", dueDate)
            })
    }

    suspend fun deleteObligation(uuid: String, id: Long) {
        ApiClient.callVoid(session, "DELETE", "$base/$uuid/obligations/$id")
    }

    suspend fun chiffrage(uuid: String): AffaireChiffrage =
        ApiClient.call(session, AffaireChiffrage::class.java, "GET", "$base/$uuid/chiffrage", emptyMap(), null)

    /**
     * Appels d'offres d'un client, paginés. Aucun filtre de statut n'est
     * appliqué côté mobile.
     */
    suspend fun forCustomer(customerUuid: String, page: Int = 1): AoList =
        ApiClient.call(session, AoList::class.java, "GET",
            "api/v1/mobile/customers/$customerUuid/appels-offres",
            mapOf("page" to page.toString()), null)
}
