package com.renmefen.mobile.ui.interventions

import com.renmefen.mobile.data.ApiException
import com.renmefen.mobile.ui.forms.FormFieldErrors
import com.renmefen.mobile.ui.forms.ServerFormSchema
import com.renmefen.mobile.ui.forms.ServerFormValues

/**
 * Pure decisions for the intervention edit form: gating, prefill and the
 * dirty-field diff. The Compose form only renders from these.
 */
object InterventionEdit {

    /** Keys whose values are sent as numbers when they parse as such. */
    private val ID_KEYS = setOf("customer_id", "category_id", "assigned_to", "project_id")

    /**
     * Editing is offered only to a manager with a non-empty update schema
     * whose mode is absent or `update`.
     */
    fun available(updateSchema: ServerFormSchema?, canManage: Boolean): Boolean =
        canManage && updateSchema != null && updateSchema.fields.isNotEmpty() &&
            (updateSchema.mode == null || updateSchema.mode == "update")

    /** Datetime → `Y-m-d`. */
    fun date(v: String?): String = v?.trim()?.take(10).orEmpty()

    /** `H:i:s` / `H:i` → `H:i` (time picker granularity). */
    fun time(v: String?): String {
        val t = v?.trim()
        // "09:30:00" becomes "09:30". Input that doesn't fit the pattern, such as "9:30", is
        // returned trimmed but unchanged.
        return if (t != null && t.matches(Regex("^\\d{2}:\\d{2}(:\\d{2})?$"))) t.take(5) else t.orEmpty()
    }

    /**
     * Blank becomes null, so two blank names never count as a match.
     */
    private fun norm(s: String?): String? =
        s?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }

    /**
     * Existing category as an id: the detail's own id, else a uuid match
     * against the embedded categories, else a case-insensitive label match
     * against them, else against the server schema's category choices.
     */
    fun categoryId(
        d: InterventionDetail,
        categories: List<InterventionCategoryDto>,
        schema: ServerFormSchema?,
    ): Long? {
        // Each fallback runs only when the stronger key before it found nothing: id, then uuid,
        // then label.
        d.categoryId?.let { return it }
        d.categoryUuid?.let { uuid ->
            categories.find { it.uuid == uuid }?.let { return it.id }
        }
        val name = norm(d.category) ?: return null
        categories.find { norm(it.name) == name }?.let { return it.id }
        // The option value is parsed as the id, so a non-numeric value yields null.
        return schema?.options("category_id", emptyList())
            ?.find { norm(it.second) == name }?.first?.toLongOrNull()
    }

    /**
     * Existing assignee as an id: the detail's own id, else a
     * case-insensitive name match against the schema's assignee choices.
     */
    fun assignedTo(d: InterventionDetail, schema: ServerFormSchema?): Long? {
        (d.assignedTo ?: d.assignedToId)?.let { return it }
        val name = norm(d.assignedToName) ?: return null
        return schema?.options("assigned_to", emptyList())
            ?.find { norm(it.second) == name }?.first?.toLongOrNull()
    }

    /**
     * Resolves an existing customer among [hits]: by uuid first, else by a
     * case-insensitive name match that must be unique.
     */
    fun customerFromHits(
        uuid: String?,
        name: String?,
        hits: List<InterventionCustomerHit>,
    ): InterventionCustomerHit? {
        // A blank uuid is skipped, so it can't match a hit whose uuid is also blank.
        uuid?.takeIf { it.isNotBlank() }?.let { id ->
            hits.find { it.uuid == id }?.let { return it }
        }
        val n = norm(name) ?: return null
        // Two hits with the same normalised name give null rather than picking one.
        return hits.filter { norm(it.name) == n }.singleOrNull()
    }

    fun items(d: InterventionDetail): List<InterventionItemInput> =
        d.items.orEmpty().map { l ->
            val pim = l.type == "pim_product"
            InterventionItemInput(
                type = l.type,
                pimProductId = if (pim) l.pimProductId else null,
                productSku = if (pim) l.productSku else null,
                productName = if (pim) l.productName?.takeIf { it.isNotBlank() } else null,
                description = if (!pim) l.description?.takeIf { it.isNotBlank() } else null,
                quantity = l.quantity ?: 1.0,
                unit = l.unit.orEmpty(),
                unitPriceHt = l.unitPriceHt ?: 0.0,
                taxRate = l.taxRate ?: 0.0,
                discountPercent = l.discountPercent ?: 0.0,
            )
        }

    /**
     * Prefill snapshot — both the seed of the editable state and the
     * baseline [changes] diffs against.
     */
    fun original(
        d: InterventionDetail,
        categoryId: Long?,
        customerId: Long?,
        assignedTo: Long?,
    ): Map<String, Any?> = mapOf(
        "customer_id" to customerId?.toString(),
        "category_id" to categoryId?.toString(),
        "intervention_date" to date(d.date),
        "start_time" to time(d.startTime),
        "end_time" to time(d.endTime),
        "location" to (d.location ?: ""),
        "description" to (d.description ?: ""),
        "status" to (d.status ?: ""),
        "assigned_to" to assignedTo?.toString(),
        "items" to items(d).map { it.toMap() },
    )

    /**
     * Dirty-field diff vs [original]. Only keys passing [editable] can enter
     * the payload. Blank values serialize as null; id keys as numbers when
     * they parse as such.
     */
    fun changes(
        original: Map<String, Any?>,
        current: Map<String, Any?>,
        editable: (String) -> Boolean = { true },
    ): Map<String, Any?> = buildMap {
        current.forEach { (key, value) ->
            if (!editable(key)) return@forEach
            if (key == "items") {
                val a = ServerFormValues.rows(value)
                // Items are compared as whole row lists, so one changed line resends every line.
                if (a != ServerFormValues.rows(original[key])) put(key, a)
            } else {
                // Both sides are trimmed and null counts as empty, so whitespace-only edits and
                // null versus "" never mark a field dirty.
                val a = ServerFormValues.text(value)?.trim().orEmpty()
                val b = ServerFormValues.text(original[key])?.trim().orEmpty()
                if (a != b) {
                    // A cleared field is sent as null, not as an empty string. Id keys go out as
                    // Long when they parse, so "42" becomes 42; anything else stays text.
                    put(key, a.takeIf { it.isNotEmpty() }?.let { if (key in ID_KEYS) it.toLongOrNull() ?: it else it })
                }
            }
        }
    }

    /**
     * The write body: optional values are left out when null, and every key
     * that [editable] rejects is dropped.
     */
    fun createBody(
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
    ): Map<String, Any?> = buildMap<String, Any?> {
        // customer_id is always put here, but the editable filter below can still drop it.
        put("customer_id", customerId)
        categoryId?.let { put("category_id", it) }
        put("intervention_date", date)
        startTime?.let { put("start_time", it) }
        endTime?.let { put("end_time", it) }
        location?.let { put("location", it) }
        description?.let { put("description", it) }
        put("status", status)
        assignedTo?.let { put("assigned_to", it) }
        put("items", items.map(InterventionItemInput::toMap))
    }.filterKeys(editable)

    /**
     * The server's validation message for [key], `null` when the server
     * named none.
     */
    fun serverError(errors: Map<String, String>, key: String): String? =
        FormFieldErrors.of(ApiException("VALIDATION", "", 422, errors))
            .message(key)
}
