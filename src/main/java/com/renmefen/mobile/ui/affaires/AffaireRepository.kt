package com.renmefen.mobile.ui.affaires

import com.renmefen.mobile.data.ApiClient
import com.renmefen.mobile.data.SessionStore
import com.renmefen.mobile.data.UploadFile
import com.renmefen.mobile.ui.messaging.MsgConversation

/** Transport for the mobile affaires API: requests in, view models out. */
class AffaireRepository(private val session: SessionStore.Session, private val base: String = "api/v1/mobile/affaires") {

    /** Coefficients of the affaire, optionally for one group. */
    suspend fun coefView(uuid: String, group: Int? = null): CoefView =
        ApiClient.call(session, CoefView::class.java, "GET", "$base/$uuid/coefficients",
            if (group != null) mapOf("group" to group.toString()) else emptyMap())

    /** Apply a coefficient to one target of the chiffrage. */
    suspend fun setCoef(uuid: String, targetType: String, targetId: Long?, nature: String?, coef: Double): CoefApplied =
        ApiClient.call(session, CoefApplied::class.java, "POST", "$base/$uuid/coefficients", body = mapOf(
            "target_type" to targetType, "target_id" to targetId,
            "nature" to nature, "coef" to coef))

    /** Push a coefficient to the whole chiffrage. */
    suspend fun pushCoef(uuid: String, nature: String, coef: Double): CoefApplied =
        ApiClient.call(session, CoefApplied::class.java, "POST", "$base/$uuid/coefficients/push",
            body = mapOf("nature" to nature, "coef" to coef))

    /** Toggle a setting's lock. */
    suspend fun toggleCoefLock(uuid: String, settingId: Long): CoefLockResponse =
        ApiClient.call(session, CoefLockResponse::class.java, "POST", "$base/$uuid/coefficients/$settingId/lock")

    /** Past AI suggestions of the affaire. */
    suspend fun aiHistory(uuid: String): AiHistory =
        ApiClient.call(session, AiHistory::class.java, "GET", "$base/$uuid/ai/history")

    /**
     * Current AI suggestions of the affaire.
     */
    suspend fun aiSuggestions(uuid: String): AiSuggestions =
        ApiClient.call(session, AiSuggestions::class.java, "GET", "$base/$uuid/ai/suggestions")

    /**
     * The body always holds the "prompt" key, even when prompt is null.
     */
    suspend fun aiPropose(uuid: String, prompt: String?): AiProposeResponse =
        ApiClient.call(session, AiProposeResponse::class.java, "POST", "$base/$uuid/ai/propose",
            body = mapOf("prompt" to prompt))

    /**
     * One AI proposal, by id.
     */
    suspend fun aiShow(uuid: String, id: Long): AiItemResponse =
        ApiClient.call(session, AiItemResponse::class.java, "GET", "$base/$uuid/ai/$id")

    /** Refine an AI proposal with a free-text instruction. */
    suspend fun aiRefine(uuid: String, id: Long, instruction: String): AiProposeResponse =
        ApiClient.call(session, AiProposeResponse::class.java, "POST",
            "$base/$uuid/ai/$id/refine", body = mapOf("instruction" to instruction))

    suspend fun aiApply(uuid: String, id: Long, indexes: List<Int>?): AiItemResponse {
        // A null list sends an empty body, but an empty list sends "indexes" with no entries, so
        // the two requests differ.
        val body: Map<String, Any?> =
            if (indexes != null) mapOf("indexes" to indexes) else emptyMap()
        return ApiClient.call(session, AiItemResponse::class.java, "POST",
            "$base/$uuid/ai/$id/apply", body = body)
    }

    /**
     * Rejects an AI proposal.
     */
    suspend fun aiReject(uuid: String, id: Long): AiItemResponse =
        ApiClient.call(session, AiItemResponse::class.java, "POST", "$base/$uuid/ai/$id/reject")

    /**
     * Undoes one applied change of a proposal, chosen by its index.
     */
    suspend fun aiUndo(uuid: String, id: Long, index: Int): AiItemResponse =
        ApiClient.call(session, AiItemResponse::class.java, "POST",
            "$base/$uuid/ai/$id/undo", body = mapOf("index" to index))

    /** Fetches all pages of an affaire list and merges them into one
     *  list. Safety stop at 20 pages. */
    suspend fun list(
        query: String? = null,
        status: String? = null,
        scope: String? = null,
        // Explicit manager filter.
        managerId: Long? = null,
        showArchived: Boolean = false,
        // Client filter.
        customerId: String? = null,
        // Extra query parameters, e.g. an explicit sort
        // {"sort" to "created_at", "dir" to "desc"}.
        extra: Map<String, String> = emptyMap(),
    ): AffaireList {
        // Query parameters shared by every page request; "page" is added per request.
        val q = mutableMapOf<String, String>()
        // Null or blank filters are left out of the query rather than sent as empty values.
        if (!query.isNullOrBlank()) q["q"] = query
        if (!status.isNullOrBlank()) q["status"] = status
        if (!scope.isNullOrBlank()) q["scope"] = scope
        if (managerId != null) q["manager_id"] = managerId.toString()
        // Archived affaires are only asked for when showArchived is true; false adds no parameter
        // at all.
        if (showArchived) q["show_archived"] = "1"
        if (!customerId.isNullOrBlank()) q["customer_id"] = customerId
        // Extra is applied last, so any key it shares with a named filter (for example "q" or
        // "status") overrides that filter.
        q.putAll(extra)
        val first = ApiClient.call<AffaireList>(session, AffaireList::class.java, "GET", base, q)
        // A single page is returned as the server sent it, so it is neither merged nor
        // deduplicated.
        if (!affairesHasMore(first.meta, 1)) return first
        val all = first.items.toMutableList()
        var last = first
        var page = 1
        // The cap counts the first page, so at most 20 requests are made: page 1 here, then pages
        // 2 to 20 in the loop.
        while (affairesHasMore(last.meta, page) && page < AFFAIRES_MAX_PAGES) {
            page += 1
            // Each request gets a new map, so q never holds "page". A "page" key in extra only
            // shapes the first request, because this pair replaces it afterwards.
            last = ApiClient.call<AffaireList>(session, AffaireList::class.java, "GET", base, q + ("page" to page.toString()))
            all += last.items
        }
        // With an explicit sort the server order is kept and only the
        // duplicates across pages are dropped; otherwise the pages are merged.
        val items = if (extra.containsKey("sort")) {
            // Keeps the first item seen for each uuid and leaves the server order unchanged.
            val seen = HashSet<Any?>(); all.filter { seen.add(it.uuid) }
        } else mergeAffairePages(all)
        // The other fields come from the first page. hasMore is taken from the last page fetched,
        // so it stays true when the 20-page cap ended the loop early.
        return first.copy(items = items, truncated = affairesHasMore(last.meta, page))
    }

    /**
     * Detail of one affaire.
     */
    suspend fun show(uuid: String): AffaireDetail =
        ApiClient.call(session, AffaireDetail::class.java, "GET", "$base/$uuid")

    /**
     * Full chiffrage of the affaire.
     */
    suspend fun chiffrage(uuid: String): AffaireChiffrage =
        ApiClient.call(session, AffaireChiffrage::class.java, "GET", "$base/$uuid/chiffrage")

    /** Product picker — product search for the chiffrage; a missing
     *  result list gives an empty list. */
    suspend fun chiffrageProducts(uuid: String, q: String): List<ChiffrageProductHit> =
        ApiClient.call<ChiffrageProductHits>(session, ChiffrageProductHits::class.java, "GET",
            "$base/$uuid/chiffrage/products", mapOf("q" to q)).items.orEmpty()

    /** Add a product where the editor indicated: after a given line
     *  (+ groupIndex), to an existing section (sectionId), or at the
     *  root (atRoot). */
    suspend fun addChiffrageProduct(
        uuid: String, productId: Long, quantity: Double,
        groupIndex: Int? = null, afterLineId: Long? = null,
        sectionId: Long? = null, atRoot: Boolean = false,
    ): AffaireChiffrage {
        // Optional placement fields are only added when set. atRoot is only sent when it is true.
        val body = buildMap<String, Any?> {
            put("product_id", productId); put("quantity", quantity)
            groupIndex?.let { put("group_index", it) }
            afterLineId?.let { put("after_line_id", it) }
            sectionId?.let { put("section_id", it) }
            if (atRoot) put("at_root", true)
        }
        return ApiClient.call(session, AffaireChiffrage::class.java, "POST", "$base/$uuid/chiffrage/products", body = body)
    }

    /** Adds a product at the place given by a ChiffrageInsertPlan. */
    suspend fun addChiffrageProduct(uuid: String, productId: Long, quantity: Double, plan: ChiffrageInsertPlan): AffaireChiffrage =
        addChiffrageProduct(uuid, productId, quantity,
            groupIndex = plan.groupIndex, afterLineId = plan.afterLineId,
            sectionId = plan.sectionId, atRoot = plan.atRoot)

    /** PATCH fields of a chiffrage line. */
    suspend fun updateChiffrageLine(uuid: String, lineId: Long, fields: Map<String, Any?>): AffaireChiffrage =
        ApiClient.call(session, AffaireChiffrage::class.java, "PATCH",
            "$base/$uuid/chiffrage/lines/$lineId", body = fields)

    /**
     * Deletes a line and returns the updated chiffrage.
     */
    suspend fun deleteChiffrageLine(uuid: String, lineId: Long): AffaireChiffrage =
        ApiClient.call(session, AffaireChiffrage::class.java, "DELETE",
            "$base/$uuid/chiffrage/lines/$lineId")

    /** Add a chiffrage line. */
    suspend fun addChiffrageLine(uuid: String, fields: Map<String, Any?>): AffaireChiffrage =
        ApiClient.call(session, AffaireChiffrage::class.java, "POST",
            "$base/$uuid/chiffrage/lines", body = fields)

    /**
     * POST opens the conversation tied to the affaire and returns it.
     */
    suspend fun openConversation(uuid: String): MsgConversation =
        ApiClient.call(session, MsgConversation::class.java, "POST",
            "$base/$uuid/conversation")

    // ── Chantier ───
    /** Chantier photo upload (multipart). */
    suspend fun uploadFile(uuid: String, bytes: ByteArray, description: String? = null): AffaireUploadResponse =
        ApiClient.upload(session, AffaireUploadResponse::class.java, "$base/$uuid/files",
            listOf(UploadFile("file", "chantier.jpg", bytes, "image/jpeg")),
            if (description.isNullOrBlank()) emptyMap() else mapOf("description" to description))

    /** Records arrival/departure times on the chantier. */
    suspend fun recordPresence(uuid: String, arrivedAt: String?, leftAt: String?): AffairePresenceResponse =
        ApiClient.call(session, AffairePresenceResponse::class.java, "POST",
            "$base/$uuid/presence", body = AffairePresenceBody(arrivedAt, leftAt))

    /** PATCH the affaire status. */
    suspend fun updateStatus(uuid: String, status: String): AffaireStatusResponse =
        ApiClient.call(session, AffaireStatusResponse::class.java, "PATCH",
            "$base/$uuid/status", body = mapOf("status" to status))

    /** AO dossier of the affaire. */
    suspend fun ao(uuid: String): AffaireAoDossier =
        ApiClient.call(session, AffaireAoDossier::class.java, "GET", "$base/$uuid/ao")

    /** With `proof`, the call goes multipart — photo + is_done/proof_note
     *  in ONE call. Without proof, a plain JSON POST. */
    suspend fun toggleObligation(
        uuid: String, id: Long, isDone: Boolean, note: String?,
        proof: UploadFile?,
    ): ObligationToggleResponse {
        val path = "$base/$uuid/obligations/$id"
        // Multipart fields are strings, so is_done is sent as "1" or "0" here, while the JSON
        // branch below sends a boolean.
        if (proof != null) {
            val fields = buildMap<String, String> {
                put("is_done", if (isDone) "1" else "0")
                // A blank note is dropped in both branches, so it never replaces a proof_note with
                // whitespace.
                note?.takeIf { it.isNotBlank() }?.let { put("proof_note", it) }
            }
            return ApiClient.upload(session, ObligationToggleResponse::class.java, path, listOf(proof), fields)
        }
        // Without a proof file this is a plain JSON POST to the same path.
        val body = buildMap<String, Any?> {
            put("is_done", isDone)
            note?.takeIf { it.isNotBlank() }?.let { put("proof_note", it) }
        }
        return ApiClient.call(session, ObligationToggleResponse::class.java, "POST", path, body = body)
    }

    /** Detail of one chiffrage line. */
    suspend fun lineDetail(uuid: String, lineId: Long): ChiffrageLineDetail =
        ApiClient.call(session, ChiffrageLineDetail::class.java, "GET",
            "$base/$uuid/chiffrage/lines/$lineId")

    /** Catalog-code edit of a line. Returns the updated chiffrage. */
    suspend fun chiffrageLineCode(
        uuid: String, lineId: Long, action: String, laborCode: String?,
    ): AffaireChiffrage =
        ApiClient.call(session, AffaireChiffrage::class.java, "POST",
            "$base/$uuid/chiffrage/lines/$lineId/code",
            body = mapOf("action" to action, "labor_code" to laborCode))

    /** Reorders the chiffrage lines. */
    suspend fun reorderChiffrage(uuid: String, ids: List<Long>): AffaireChiffrage =
        ApiClient.call(session, AffaireChiffrage::class.java, "POST",
            "$base/$uuid/chiffrage/reorder", body = mapOf("ids" to ids))

    /** Affaire profitability list. */
    suspend fun profitability(
        q: String? = null, status: String? = null,
        sort: String = "margin_pct", dir: String = "asc",
        managerId: Long? = null,
    ): ProfitList {
        // sort and dir are always sent, and default to the lowest margin_pct first.
        val params = mutableMapOf("sort" to sort, "dir" to dir)
        managerId?.let { params["manager_id"] = it.toString() }
        // Blank search text and a blank status are left out; managerId is sent whenever it is not
        // null.
        q?.takeIf { it.isNotBlank() }?.let { params["q"] = it }
        status?.takeIf { it.isNotBlank() }?.let { params["status"] = it }
        return ApiClient.call(session, ProfitList::class.java, "GET", "$base/profitability", params)
    }

    /** Profitability detail of one affaire. */
    suspend fun profitabilityDetail(uuid: String): ProfitDetail =
        ApiClient.call(session, ProfitDetail::class.java, "GET", "$base/$uuid/profitability")
}
