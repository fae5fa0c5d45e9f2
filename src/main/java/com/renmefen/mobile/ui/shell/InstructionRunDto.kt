/*
 * Holds one instruction run parsed from JSON. Every field is nullable and defaults to null, so
 * missing keys still parse, and actions stays as untyped key-value maps.
 */
package com.renmefen.mobile.ui.shell

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * With generateAdapter false, Moshi's code generator creates no adapter for this class.
 */
@JsonClass(generateAdapter = false)
data class InstructionRunDto(
    val id: Long? = null,
    val status: String? = null,
    @Json(name = "status_label") val statusLabel: String? = null,
    val summary: String? = null,
    @Json(name = "dry_run") val dryRun: Boolean? = null,
    @Json(name = "mail_subject") val mailSubject: String? = null,
    @Json(name = "created_at") val createdAt: String? = null,
    val open: JulesOpenDto? = null,
    val url: String? = null,
    val actions: List<Map<String, Any?>>? = null,
)
