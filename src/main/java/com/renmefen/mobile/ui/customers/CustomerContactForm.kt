package com.renmefen.mobile.ui.customers

import com.renmefen.mobile.ui.forms.ServerFormSchema

/**
 * Wiring of the `customer_contact` dynamic form (`forms.schema.customer_contact`).
 *
 * When the server provides a schema, it drives visibility, labels, locks,
 * defaults, validation and the submit gate. Without one, the hardcoded
 * fallback form applies.
 */
internal object CustomerContactForm {
    const val FORM = "customer_contact"
    const val CAPABILITY = "forms.schema.customer_contact"

    /** Hardcoded fallback Civilités. */
    val FALLBACK_CIVILITIES = listOf(
        "mr" to "M.", "mrs" to "Mme", "ms" to "Mlle", "other" to "Autre",
    )

    /** Text fields and flags that are shown only when the server declares them. */
    val SCHEMA_TEXT_FIELDS = listOf("department", "linkedin", "notes")
    /**
     * A flag listed here is hidden, and so left out of body, whenever the schema is absent or
     * omits it, even though valuesOf always fills it (is_active with true).
     */
    val SCHEMA_FLAGS = listOf("receives_marketing", "is_active")

    /** The server's Civilités when declared, else the hardcoded fallback. */
    fun civilities(schema: ServerFormSchema?): List<Pair<String, String>> =
        schema?.options("civility", FALLBACK_CIVILITIES) ?: FALLBACK_CIVILITIES

    /**
     * Fields outside the schema-only lists are always shown; the others only
     * when the server declares them.
     */
    fun shows(schema: ServerFormSchema?, key: String): Boolean =
        (key !in SCHEMA_TEXT_FIELDS && key !in SCHEMA_FLAGS) || schema?.has(key) == true

    /**
     * The schema's marked label, else [fallback]. [values] are the live values
     * of the form.
     */
    fun label(
        schema: ServerFormSchema?,
        key: String,
        fallback: String,
        values: Map<String, Any?> = emptyMap(),
    ): String =
        schema?.labelWithMark(key, fallback, values) ?: fallback

    /** The server's lock gate; without a schema every field is editable. */
    fun editable(schema: ServerFormSchema?, key: String): Boolean =
        schema?.isEditable(key) ?: true

    /** Schema default ("true" or "1" = true); without one keeps [fallback]. */
    fun defaultFlag(schema: ServerFormSchema?, key: String, fallback: Boolean): Boolean =
        schema?.default(key)?.let { it == "true" || it == "1" } ?: fallback

    /** Submit gate: non-blank first and last name plus the server's own gate. */
    fun canSubmit(schema: ServerFormSchema?, first: String, last: String): Boolean =
        first.isNotBlank() && last.isNotBlank() && (schema?.canSubmit ?: true)

    /** Validation issues by field: the server's when a schema exists, else the hardcoded rule. */
    fun issues(
        schema: ServerFormSchema?,
        values: Map<String, Any?>,
        original: Map<String, Any?>? = null,
    ): Map<String, String> =
        schema?.validate(values, original)
            ?: buildMap {
                // Hardcoded fallback: first and last name are required.
                if ((values["first_name"] as? String).isNullOrBlank()) put("first_name", "Prénom : champ obligatoire.")
                // A value that is not a String, such as a number, also counts as missing. Both
                // names can be reported at once, so the map may hold two entries.
                if ((values["last_name"] as? String).isNullOrBlank()) put("last_name", "Nom : champ obligatoire.")
            }

    /** The request body: only the values that are shown and editable. */
    fun body(
        schema: ServerFormSchema?,
        values: Map<String, Any?>,
    ): Map<String, Any?> =
        buildMap {
            // Without a schema, every shown key is sent. With one, a key the server locks is
            // dropped as well. Keys absent from values are never sent, while a null value is sent
            // as null. Example: with no schema, values holding notes and email give a body with
            // email only.
            values.forEach { (key, value) ->
                if (shows(schema, key) && (schema?.isEditable(key) != false)) put(key, value)
            }
        }

    /**
     * [CustomerContact] → flat value map. Absent flags become false, except
     * is_active, which becomes true.
     */
    fun valuesOf(c: CustomerContact): Map<String, Any?> =
        linkedMapOf(
            "civility" to c.civility,
            "first_name" to c.firstName,
            "last_name" to c.lastName,
            "job_title" to (c.jobTitle ?: c.role),
            "department" to c.department,
            "email" to c.email,
            "phone" to (c.phoneOffice ?: c.phone),
            "mobile" to c.mobile,
            "linkedin" to c.linkedin,
            "notes" to c.notes,
            "is_primary" to (c.isPrimary ?: false),
            "receives_invoices" to (c.receivesInvoices ?: false),
            "receives_quotes" to (c.receivesQuotes ?: false),
            "receives_marketing" to (c.receivesMarketing ?: false),
            "is_active" to (c.isActive ?: true),
        )
}
