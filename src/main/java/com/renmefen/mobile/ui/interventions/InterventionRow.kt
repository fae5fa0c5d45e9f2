/*
 * Holds one intervention row read from JSON, where @Json maps the snake_case keys onto camelCase
 * fields; only uuid is non-nullable, and every other field may be null.
 */
package com.renmefen.mobile.ui.interventions

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Because generateAdapter is false, Moshi's code generation makes no adapter for this class, so
 * the adapter must come from another factory; can defaults to null when omitted.
 */
@JsonClass(generateAdapter = false)
data class InterventionRow(
    val uuid: String,
    val reference: String?,
    val title: String?,
    val status: String?,
    val priority: String?,
    @Json(name = "intervention_date") val date: String?,
    @Json(name = "customer_name") val customerName: String?,
    val category: String?,
    @Json(name = "sla_status") val slaStatus: String?,
    @Json(name = "is_signed") val isSigned: Boolean?,
    @Json(name = "is_factured") val isFactured: Boolean?,
    val can: Map<String, Boolean>? = null,
)
