package com.renmefen.mobile.ui.agenda

import com.renmefen.mobile.ui.forms.ServerFormSchema

/**
 * The pure core of the "agenda_event" form: validation, body filtering and
 * label derivation read from [ServerFormSchema], every rule applied only
 * where the server's schema declares it.
 */
object AgendaEventForm {

    /** The form id + its capability key. */
    const val FORM = "agenda_event"
    const val CAPABILITY = "forms.schema.agenda_event"

    /** Fallback title cap when the schema declares none. */
    const val TITLE_MAX = 255

    const val DENIED = "Votre compte ne permet pas d'enregistrer ce rendez-vous."

    /** "update" when editing an existing event, else "create". */
    fun mode(existingUuid: String?): String = if (existingUuid != null) "update" else "create"

    /** The server label with its mark, or a neutral fallback. */
    fun label(schema: ServerFormSchema?, key: String, fallback: String): String =
        if (schema != null && schema.has(key)) schema.labelWithMark(key, fallback) else fallback

    /**
     * The client soft cap: the schema's maxLength rule when present, else
     * the fallback for the title.
     */
    fun maxLength(schema: ServerFormSchema?, key: String): Int? =
        schema?.maxLength(key) ?: when (key) {
            "title" -> TITLE_MAX
            else -> null
        }

    /** Clips typed input to the soft cap (see [maxLength]). */
    fun clip(schema: ServerFormSchema?, key: String, old: String, new: String): String {
        val max = maxLength(schema, key) ?: return new
        // Without a schema, only the title has a cap, and input is hard-truncated to it.
        if (schema == null) return new.take(max)
        return if (new.length > max && new.length > old.length) {
            // Growing past the cap: an old value already at or over max is kept as is, else new is
            // cut. Max 5: "abcd" to "abcdefg" gives "abcde"; "abcdef" to "abcdefg" stays "abcdef".
            if (old.length >= max) old else new.take(max)
        } else {
            // Shrinking edits pass through, so text over the cap can still be trimmed.
            new
        }
    }

    /** Editable unless the schema says otherwise (no schema → editable). */
    fun editable(schema: ServerFormSchema?, key: String): Boolean =
        schema?.isEditable(key) ?: true

    /** Submit allowed unless the schema disables it. */
    fun canSubmit(schema: ServerFormSchema?): Boolean = schema?.canSubmit ?: true

    /**
     * End >= start. Inclusive bound (`onOrAfter`) when the schema declares it,
     * else strictly after; all-day events are not checked.
     */
    fun endProblem(
        schema: ServerFormSchema?,
        start: String,
        end: String,
        allDay: Boolean,
    ): String? {
        if (allDay) return null
        // Only the rule's presence matters; its value is not read.
        val onOrAfter = schema?.field("end_at")?.onOrAfter != null
        return when {
            // Plain string comparison: start and end must share one lexically sortable format.
            onOrAfter && end < start ->
                "La fin ne peut pas précéder le début."
            !onOrAfter && end <= start -> "La fin doit suivre le début."
            else -> null
        }
    }

    /** The request body: never a field the schema marks non-editable. */
    fun body(schema: ServerFormSchema?, fields: Map<String, Any?>): Map<String, Any?> {
        // No schema: every field is sent.
        if (schema == null) return fields
        return fields.filterKeys { editable(schema, it) }
    }
}
