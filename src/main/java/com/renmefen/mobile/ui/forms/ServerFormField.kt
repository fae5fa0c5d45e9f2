package com.renmefen.mobile.ui.forms

/**
 * One field of a server-described form.
 *
 * [key] is always present; the rest are type-conditional (null when not authored for this field's [type]).
 * [requiredWhenField]+[requiredWhenIn] and [after]/[onOrAfter] carry the conditional-requirement rules.
 */
data class ServerFormField(
    val key: String,
    val label: String? = null,
    val section: String? = null,
    val type: String? = null,
    val required: Boolean = false,
    val requiredWhenField: String? = null,
    val requiredWhenIn: List<String> = emptyList(),
    val nullable: Boolean = true,
    val maxLength: Int? = null,
    val maxItems: Int? = null,
    val format: String? = null,
    val pattern: String? = null,
    val hint: String? = null,
    val options: List<ServerFormOption>? = null,
    val optionsStrict: Boolean = false,
    val default: String? = null,
    val editable: Boolean = true,
    val lockedReason: String? = null,

    val min: Double? = null,
    val max: Double? = null,
    val minItems: Int? = null,
    val itemMaxLength: Int? = null,
    val after: String? = null,
    val onOrAfter: String? = null,
    val lookup: ServerFormLookup? = null,
    val requiredOnSubmit: Boolean = false,
    val fields: List<ServerFormField>? = null,
    val positive: Boolean = false,
    /** Maximum upload size in kilobytes for file fields. */
    val maxKb: Int? = null,
    val mimetypes: List<String>? = null,
    val extensions: List<String>? = null,
    val maxFiles: Int? = null,
    val multiple: Boolean = false,
    /** Sibling field whose selected option picks the maximum from [maxByOptionValues]. */
    val maxByOptionField: String? = null,
    val maxByOptionValues: Map<String, Double> = emptyMap(),
)
