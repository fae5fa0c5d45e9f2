package com.renmefen.mobile.ui.tickets

import com.renmefen.mobile.data.ApiException
import com.renmefen.mobile.ui.forms.FormFieldErrors
import com.renmefen.mobile.ui.forms.ServerFormSchema

/**
 * Server-driven reference/meta dropdowns — the pure half: schema options over
 * the meta fallback, current-value preservation, the category→service cascade,
 * the created-status hint and the create body filtered by the schema.
 * One reference/meta kind (services/categories/SLAs) per lookup
 * ([departments]/[categories]/[slas]):
 *   - Services / Catégories: options = the form schema's `department_id` /
 *     `category_id` enum, else the meta rows, plus the pre-seeded CURRENT id
 *     ([withCurrent]).
 *   - Délais garantis: the schema's `sla_id` enum, else the meta rows, each
 *     label detailed with its response / resolution times from the meta.
 */
object TicketFormRefs {
    /**
     * The schema-enum options for one select field, as refs. Each keeps the
     * option's `extra` `department_id` hint (categories carry it, selecting a
     * service scopes them). null when the field is absent or empty → callers
     * fall back to the meta rows.
     */
    fun fromSchema(schema: ServerFormSchema?, key: String): List<TicketRefOption>? {
        // An absent field or an empty enum returns null, not an empty list, so callers use the
        // meta rows instead.
        val options = schema?.field(key)?.options?.takeIf { it.isNotEmpty() } ?: return null
        // Options whose value is not a numeric id are dropped; if none remain, the result is null
        // as well.
        return options.mapNotNull { o ->
            val id = o.value.trim().toLongOrNull() ?: return@mapNotNull null
            // A blank label shows the raw value instead; a missing or non-numeric department_id
            // extra leaves the option unscoped.
            TicketRefOption(
                id,
                o.label.takeIf { it.isNotBlank() } ?: o.value,
                o.extra["department_id"]?.trim()?.toLongOrNull(),
            )
        }.takeIf { it.isNotEmpty() }
    }

    /**
     * The .map applies only to the meta list, because ?: binds looser than a call; schema options
     * keep their own labels.
     */
    fun departments(
        schema: ServerFormSchema?,
        meta: TicketMeta?,
        currentId: Long? = null,
        currentName: String? = null,
    ): List<TicketRefOption> =
        withCurrent(
            fromSchema(schema, DEPARTMENT) ?: (meta?.departments ?: emptyList())
                .map { TicketRefOption(it.id, it.name ?: "Service #${it.id}") },
            currentId, currentName, "Service",
        )

    fun categories(
        schema: ServerFormSchema?,
        meta: TicketMeta?,
        currentId: Long? = null,
        currentName: String? = null,
    ): List<TicketRefOption> =
        withCurrent(
            fromSchema(schema, CATEGORY) ?: (meta?.categories ?: emptyList())
                .map { TicketRefOption(it.id, it.name ?: "Catégorie #${it.id}", it.departmentId) },
            currentId, currentName, "Catégorie",
        )

    fun slas(
        schema: ServerFormSchema?,
        meta: TicketMeta?,
        currentId: Long? = null,
        currentName: String? = null,
    ): List<TicketRefOption> {
        val details = meta?.slas ?: emptyList()
        // Joins the name and the known times with " · "; an id absent from the meta, or one with
        // no times, keeps its bare name.
        fun detailed(id: Long, name: String): String {
            val s = details.firstOrNull { it.id == id } ?: return name
            val resp = ticketHours(s.firstResponseHours)?.let { "réponse $it" }
            val res = ticketHours(s.resolutionHours)?.let { "résolution $it" }
            return listOfNotNull(name, resp, res).joinToString(" · ")
        }
        // Schema labels are detailed too, unlike services and categories; with no schema options,
        // every meta SLA becomes an option.
        val base = fromSchema(schema, SLA)
            ?.map { it.copy(label = detailed(it.id, it.label)) }
            ?: details.map { TicketRefOption(it.id, detailed(it.id, it.name ?: "Délais garantis n° ${it.id}")) }
        return withCurrent(base, currentId, currentName, "Délais garantis")
    }

    // The pre-seeded current id can sit OUTSIDE the loaded options; append it
    // (label from the payload name, else "<noun> #id") so the chip shows it.
    fun withCurrent(
        options: List<TicketRefOption>,
        currentId: Long?,
        currentName: String?,
        noun: String,
    ): List<TicketRefOption> {
        // A null id, or one already listed, leaves the list as is; otherwise the current entry is
        // appended last.
        if (currentId == null || options.any { it.id == currentId }) return options
        return options + TicketRefOption(currentId, currentName?.takeIf { it.isNotBlank() } ?: "$noun #$currentId")
    }

    /** The live department scope: categories of the picked service, plus those
     *  not bound to any; every category while no service is picked. */
    fun categoriesFor(categories: List<TicketRefOption>, departmentId: Long?): List<TicketRefOption> =
        categories.filter { departmentId == null || it.departmentId == null || it.departmentId == departmentId }

    /** The service bound to the picked category. */
    fun departmentOf(categories: List<TicketRefOption>, categoryId: Long?): Long? =
        categoryId?.let { c -> categories.firstOrNull { it.id == c }?.departmentId }

    /** The status hint label: the configured default status, resolved against
     *  the schema's status options; "Nouveau" when none resolves. */
    fun createdStatusLabel(schema: ServerFormSchema?): String {
        if (schema == null) return "Nouveau"
        // The schema's own status default wins over the default_status setting; a value matching
        // no status option also falls back to Nouveau.
        val value = schema.default("status")
            ?: schema.settingString("default_status")?.takeIf { it.isNotBlank() }
            ?: return "Nouveau"
        val options = schema.field("status")?.options ?: return "Nouveau"
        return options.firstOrNull { it.value == value }?.label?.takeIf { it.isNotBlank() } ?: "Nouveau"
    }

    /**
     * Strip a create payload down to the fields the schema marks editable;
     * the others are sent as null. With no schema loaded, the payload passes
     * through unchanged.
     */
    fun createBody(schema: ServerFormSchema?, body: TicketCreateBody): TicketCreateBody {
        if (schema == null) return body
        // Non-editable keys become null; fields of the body not named in the copy below keep their
        // values.
        fun <T> keep(key: String, v: T): T? = if (schema.isEditable(key)) v else null
        return body.copy(
            subject = keep("subject", body.subject),
            description = keep("description", body.description),
            priority = keep("priority", body.priority),
            type = keep("type", body.type),
            customerId = keep("customer_id", body.customerId),
            departmentId = keep("department_id", body.departmentId),
            categoryId = keep("category_id", body.categoryId),
            contactId = keep("contact_id", body.contactId),
            requesterName = keep("requester_name", body.requesterName),
            requesterEmail = keep("requester_email", body.requesterEmail),
            requesterPhone = keep("requester_phone", body.requesterPhone),
        )
    }

    // The stable field keys of the ticket schema's enum refs.
    const val DEPARTMENT = "department_id"
    const val CATEGORY = "category_id"
    const val SLA = "sla_id"

    /** The server message for one field's 422 (null when unset), resolved
     *  through [FormFieldErrors.of]. */
    fun serverError(errors: Map<String, String>, key: String): String? =
        FormFieldErrors.of(ApiException("VALIDATION", "", 422, errors)).message(key)
}
