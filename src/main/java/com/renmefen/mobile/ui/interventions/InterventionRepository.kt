/*
 * Wraps the mobile interventions endpoints in suspend functions. Each one builds a path under one
 * fixed prefix, a query map and an optional body, then passes them with the held session to
 * ApiClient.call, upload or callVoid and returns the decoded response. List filters and most
 * request bodies leave out null or false arguments, while patch writes its own JSON so that
 * explicit nulls are sent. The public path helpers let callers address the same endpoints without
 * repeating the prefix. The session and that prefix are the only state the class keeps.
 */
package com.renmefen.mobile.ui.interventions

import com.renmefen.mobile.data.ApiClient
import com.renmefen.mobile.data.SessionStore
import com.renmefen.mobile.data.UploadFile
import com.squareup.moshi.Types
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Domain wrapper over the interventions endpoints.
 */
class InterventionRepository(
    private val session: SessionStore.Session,
) {

    /**
     * Relative prefix with no leading slash. Every endpoint appends to it, so show("abc") requests
     * "api/v1/mobile/interventions/abc".
     */
    private val base = "api/v1/mobile/interventions"

    // --- Queries -----------------------------------------------------------

    suspend fun list(
        status: String? = null,
        mine: Boolean = false,
        today: Boolean = false,
        page: Int = 1,
        extra: Map<String, String> = emptyMap(),
        search: String? = null,
    ): InterventionList {
        // page is always sent. The other filters appear only when set: a blank search is dropped,
        // and flags go as "1" when true and are left out when false, never sent as "0". extra is
        // added last, so it overrides earlier keys; with page = 1 and extra = mapOf("page" to
        // "3"), page=3 is sent.
        val q = buildMap {
            put("page", page.toString())
            if (status != null) put("status", status)
            if (!search.isNullOrBlank()) put("search", search)
            if (mine) put("mine", "1")
            if (today) put("today", "1")
            putAll(extra)
        }
        return ApiClient.call(session, InterventionList::class.java, "GET", base, q, null)
    }

    /**
     * uuid is put into the path as given, with no query and no body.
     */
    suspend fun show(uuid: String): InterventionDetail =
        ApiClient.call(session, InterventionDetail::class.java, "GET", "$base/$uuid", emptyMap(), null)

    // --- Create / Update ---------------------------------------------------

    suspend fun create(
        customerId: Long,
        categoryId: Long?,
        date: String,
        startTime: String?,
        endTime: String?,
        location: String?,
        description: String?,
        status: String,
        assignedTo: Long?,
        items: List<InterventionItemInput>,
        editable: (String) -> Boolean = { true },
    ): InterventionDetail = ApiClient.call(
        session, InterventionDetail::class.java, "POST", base, emptyMap(),
        InterventionEdit.createBody(
            customerId = customerId,
            categoryId = categoryId,
            date = date,
            startTime = startTime,
            endTime = endTime,
            location = location,
            description = description,
            status = status,
            assignedTo = assignedTo,
            items = items,
            editable = editable,
        ),
    )

    /**
     * Builds its body inline, unlike create, which delegates to InterventionEdit.createBody and
     * has no editable filter.
     */
    suspend fun update(
        uuid: String,
        customerId: Long,
        categoryId: Long?,
        date: String,
        startTime: String?,
        endTime: String?,
        location: String?,
        description: String?,
        status: String,
        assignedTo: Long?,
        items: List<InterventionItemInput>,
    ): InterventionDetail {
        // Optional fields are only sent when set.
        val body = buildMap<String, Any> {
            put("customer_id", customerId)
            if (categoryId != null) put("category_id", categoryId)
            put("intervention_date", date)
            if (startTime != null) put("start_time", startTime)
            if (endTime != null) put("end_time", endTime)
            if (location != null) put("location", location)
            if (description != null) put("description", description)
            put("status", status)
            if (assignedTo != null) put("assigned_to", assignedTo)
            // items is always included, so an empty list sends an empty array, and each entry is
            // converted through toMap.
            put("items", items.map { it.toMap() })
        }
        return ApiClient.call(
            session, InterventionDetail::class.java, "PUT", "$base/$uuid",
            emptyMap(), body,
        )
    }

    /**
     * Teil-Update per PUT; null-Werte werden als JSON-null gesendet.
     */
    suspend fun patch(uuid: String, changes: Map<String, Any?>): InterventionDetail {
        // PUT + explizite null-Werte -> eigener Adapter (serializeNulls).
        val json = ApiClient.moshi
            .adapter<Map<String, Any?>>(Types.newParameterizedType(
                Map::class.java, String::class.java, Any::class.java))
            .serializeNulls()
            .toJson(changes)
        // The finished JSON string is passed as a ready UTF-8 JSON body, so the nulls kept by
        // serializeNulls are sent; changes = {location=null, status="done"} is sent as
        // {"location":null,"status":"done"}.
        val req = json.toRequestBody("application/json; charset=utf-8".toMediaType())
        return ApiClient.call(
            session, InterventionDetail::class.java, "PUT", "$base/$uuid", emptyMap(), req
        )
    }

    // --- State transitions --------------------------------------------------

    suspend fun setStatus(uuid: String, status: String): InterventionActionResult {
        // The status change goes out as PATCH to the status sub-path, with its body built by
        // InterventionOffline.statusBody. patch() above uses PUT on the intervention itself.
        val path = statusPath(uuid)
        val body = InterventionOffline.statusBody(status)
        return ApiClient.call(session, InterventionActionResult::class.java, "PATCH", path, emptyMap(), body)
    }

    suspend fun start(uuid: String, lat: Double? = null, lng: Double? = null): InterventionActionResult {
        val path = startPath(uuid)
        // Each coordinate is added on its own, so giving only lat sends only latitude. With
        // neither, an empty map is still passed rather than null.
        val body = buildMap<String, Any> {
            if (lat != null) put("latitude", lat)
            if (lng != null) put("longitude", lng)
        }
        return ApiClient.call(session, InterventionActionResult::class.java, "POST", path, emptyMap(), body)
    }

    suspend fun complete(
        uuid: String,
        notes: String? = null,
        lat: Double? = null,
        lng: Double? = null,
    ): InterventionActionResult {
        val path = completePath(uuid)
        // Same rule as start: notes and each coordinate are added only when non-null, and an empty
        // map is passed when all are null.
        val body = buildMap<String, Any> {
            if (notes != null) put("notes", notes)
            if (lat != null) put("latitude", lat)
            if (lng != null) put("longitude", lng)
        }
        return ApiClient.call(session, InterventionActionResult::class.java, "POST", path, emptyMap(), body)
    }

    /**
     * The path helpers only format strings and make no request.
     */
    fun statusPath(uuid: String): String = "$base/$uuid/status"

    fun startPath(uuid: String): String = "$base/$uuid/start"

    fun completePath(uuid: String): String = "$base/$uuid/complete"

    fun signPath(uuid: String): String = "$base/$uuid/sign"

    // --- Notes / Sign ------------------------------------------------------

    suspend fun updateNotes(uuid: String, changes: Map<String, String?>): Map<String, Any> =
        ApiClient.call(session, Map::class.java, "PUT", notesPath(uuid), emptyMap(), changes)

    /**
     * updateNotes sends its map to this path and returns the untyped decoded response.
     */
    fun notesPath(uuid: String): String = "$base/$uuid/notes"

    /**
     * Convenience overload that builds the body through InterventionOffline.signBody, passing null
     * as the fourth argument, then delegates to the body-taking sign below.
     */
    suspend fun sign(
        uuid: String,
        signatureBase64Png: String,
        signatoryName: String,
        signatoryFunction: String,
    ): InterventionActionResult = sign(
        uuid,
        InterventionOffline.signBody(
            signatureBase64Png, signatoryName, signatoryFunction, null,
        ),
    )

    /**
     * Sign with a caller-built body.
     */
    suspend fun sign(uuid: String, body: Map<String, Any>): InterventionActionResult {
        // Same endpoint as the convenience overload; the caller's map is sent unchanged.
        val path = signPath(uuid)
        return ApiClient.call(session, InterventionActionResult::class.java, "POST", path, emptyMap(), body)
    }

    // --- Invoice / Master data ---------------------------------------------

    suspend fun generateInvoice(uuid: String): InterventionInvoiceResult =
        ApiClient.call(session, InterventionInvoiceResult::class.java, "POST",
            "$base/$uuid/generate-invoice", emptyMap(), null)

    /**
     * The response is first decoded as a generic map and then cast unchecked, which is why the
     * warning is suppressed. Only its "items" entry is converted into DTOs with fromJsonValue; a
     * missing or null "items" gives null, which becomes an empty list.
     */
    @Suppress("UNCHECKED_CAST")
    suspend fun categories(): List<InterventionCategoryDto> {
        val raw = ApiClient.call(session, Map::class.java, "GET",
            "$base/categories", emptyMap(), null) as Map<String, Any?>
        return ApiClient.moshi.adapter<List<InterventionCategoryDto>>(
            Types.newParameterizedType(List::class.java, InterventionCategoryDto::class.java)).fromJsonValue(raw["items"]) ?: emptyList()
    }

    /**
     * Same two-step decode as categories, reading the "items" entry of the sla-policies response.
     */
    @Suppress("UNCHECKED_CAST")
    suspend fun slaPolicies(): List<InterventionSlaPolicyDto> {
        val raw = ApiClient.call(session, Map::class.java, "GET",
            "$base/sla-policies", emptyMap(), null) as Map<String, Any?>
        return ApiClient.moshi.adapter<List<InterventionSlaPolicyDto>>(
            Types.newParameterizedType(List::class.java, InterventionSlaPolicyDto::class.java)).fromJsonValue(raw["items"]) ?: emptyList()
    }

    /**
     * q goes through as the query value, and a null items field in the response becomes an empty
     * list.
     */
    suspend fun searchCustomers(q: String): List<InterventionCustomerHit> {
        val res: InterventionCustomerHits = ApiClient.call(session, InterventionCustomerHits::class.java, "GET",
            "$base/customers/search", mapOf("q" to q), null)
        return res.items ?: emptyList()
    }

    /**
     * All three values go as query strings through toString: productId 42 becomes "42", and the
     * default quantity 1.0 becomes "1.0".
     */
    suspend fun productPrice(
        productId: Long,
        customerUuid: String,
        quantity: Double = 1.0,
    ): InterventionProductPrice = ApiClient.call(
        session, InterventionProductPrice::class.java, "GET",
        "$base/product-price",
        mapOf(
            "product_id" to productId.toString(),
            "customer_uuid" to customerUuid,
            "quantity" to quantity.toString(),
        ),
        null,
    )

    // --- Attachments --------------------------------------------------------

    fun attachmentsPath(uuid: String): String = "$base/$uuid/attachments"

    suspend fun uploadAttachment(
        uuid: String,
        bytes: ByteArray,
        filename: String,
        mime: String,
        type: String,
        description: String? = null,
    ): InterventionAttachmentDto {
        // type is always sent as a form field, and description only when non-null.
        val fields = buildMap {
            put("type", type)
            if (description != null) put("description", description)
        }
        // The path matches attachmentsPath(uuid), and the bytes go as a single file part named
        // "file".
        return ApiClient.upload(
            session, InterventionAttachmentDto::class.java,
            "$base/$uuid/attachments",
            listOf(UploadFile("file", filename, bytes, mime)),
            fields,
        )
    }

    /**
     * The attachment is addressed by its numeric id alone, without the intervention uuid; id 7
     * gives "api/v1/mobile/interventions/attachments/7".
     */
    suspend fun deleteAttachment(id: Long) {
        ApiClient.callVoid(session, "DELETE", "$base/attachments/$id")
    }
}
