/*
 * Carries an instruction's condition fields as JSON with snake_case keys; every field is nullable
 * and defaults to null, so keys missing from the payload decode as null.
 */
package com.renmefen.mobile.ui.shell

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * With generateAdapter = false Moshi generates no adapter, so a reflective adapter must be
 * registered to read this class.
 */
@JsonClass(generateAdapter = false)
data class InstructionConditionsDto(
    @Json(name = "subject_contains") val subjectContains: List<String>? = null,
    @Json(name = "from_contains") val fromContains: List<String>? = null,
    @Json(name = "body_contains") val bodyContains: List<String>? = null,
    @Json(name = "account_ids") val accountIds: List<Long>? = null,
    @Json(name = "has_attachment") val hasAttachment: Boolean? = null,
    @Json(name = "keep_default") val keepDefault: Boolean? = null,
)
