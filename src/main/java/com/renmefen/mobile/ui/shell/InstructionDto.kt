/*
 * Holds one instruction as read from JSON by Moshi, with each @Json annotation mapping a
 * snake_case key to its camelCase property. Nested objects and lists use their own DTO types, and
 * two computed flags read the raw scope and status strings. Because generateAdapter is false,
 * Moshi's code generator makes no adapter, so parsing depends on the adapters the Moshi instance
 * is built with.
 */
package com.renmefen.mobile.ui.shell

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * DTO инструкции. Все поля, кроме uuid, nullable: при неполных данных экран
 * должен деградировать, а не падать.
 */
@JsonClass(generateAdapter = false)
data class InstructionDto(
    val uuid: String = "",
    val scope: String? = null,
    val module: String? = null,
    @Json(name = "module_label") val moduleLabel: String? = null,
    val trigger: String? = null,
    @Json(name = "trigger_label") val triggerLabel: String? = null,
    val conditions: InstructionConditionsDto? = null,
    val title: String? = null,
    val instruction: String? = null,
    @Json(name = "allowed_actions") val allowedActions: List<InstructionActionDto>? = null,
    @Json(name = "auto_send") val autoSend: Boolean? = null,
    val status: String? = null,
    @Json(name = "status_label") val statusLabel: String? = null,
    @Json(name = "suspended_reason") val suspendedReason: String? = null,
    val overrides: InstructionRefDto? = null,
    val source: String? = null,
    val version: Int? = null,
    @Json(name = "approved_by") val approvedBy: InstructionUserDto? = null,
    @Json(name = "approved_at") val approvedAt: String? = null,
    @Json(name = "last_triggered_at") val lastTriggeredAt: String? = null,
    @Json(name = "trigger_count") val triggerCount: Int? = null,
    val can: InstructionCanDto? = null,
    @Json(name = "apply_from") val applyFrom: String? = null,
    @Json(name = "apply_since") val applySince: String? = null,
    @Json(name = "backfill_mode") val backfillMode: String? = null,
    @Json(name = "backfill_status") val backfillStatus: String? = null,
    @Json(name = "backfill_total") val backfillTotal: Int? = null,
    @Json(name = "backfill_done") val backfillDone: Int? = null,
    @Json(name = "backfill_started_at") val backfillStartedAt: String? = null,
    @Json(name = "backfill_finished_at") val backfillFinishedAt: String? = null,
    val versions: List<InstructionVersionDto>? = null,
    val runs: List<InstructionRunDto>? = null,
) {
    // Compares case-sensitively with the literal "company", so null, "Company" or any other value
    // gives false. Being a body property, it is recomputed on each read and is left out of equals,
    // hashCode and copy.
    val isCompany: Boolean
        get() = scope == "company"

    // Checks only the status code; statusLabel and suspendedReason are never consulted, so a
    // missing or differently cased status gives false even when a reason is present.
    val isSuspended: Boolean
        get() = status == "suspended"
}
