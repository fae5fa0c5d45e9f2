/*
 * Lets project forms run with or without a server schema: labels fall back to local text, and
 * fields stay editable and submittable.
 */
package com.renmefen.mobile.ui.projects

import com.renmefen.mobile.ui.forms.ServerFormSchema
import com.renmefen.mobile.ui.forms.ServerFormValues

// Helpers partagés par les formulaires projet. No-op si schema null.
object ProjFormCommon {
    fun label(schema: ServerFormSchema?, key: String, fallback: String) = schema?.label(key, fallback) ?: fallback
    fun editable(schema: ServerFormSchema?, key: String) = schema?.isEditable(key) ?: true
    fun canSubmit(schema: ServerFormSchema?) = schema?.canSubmit ?: true
    fun payload(schema: ServerFormSchema?, fields: Map<String, Any?>): Map<String, Any?> =
        if (schema == null) fields else fields.filterKeys { schema.isEditable(it) }

    // Clip limites serveur (prend le pas sur le fallback local).
    fun clip(schema: ServerFormSchema?, key: String, localMax: Int?, old: String, new: String): String = when {
        schema?.maxLength(key) != null -> schema.clip(key, old, new)
        // The local cap only blocks growth: with localMax 5, old "abc" and new "abcdefg", the
        // result is "abcde"; if old already has 5 or more characters, old is kept; deletions pass
        // through.
        localMax != null && new.length > localMax && new.length > old.length ->
            if (old.length >= localMax) old else new.take(localMax)
        else -> new
    }

    /**
     * Commas from fmt become dots, so doubles read back as decimals.
     */
    fun text(v: Any?) = when (v) { null -> ""; is Double -> ServerFormValues.fmt(v).replace(',', '.'); else -> ServerFormValues.text(v).orEmpty() }
}
