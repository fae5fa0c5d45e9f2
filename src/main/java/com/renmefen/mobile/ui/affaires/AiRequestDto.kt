/*
 * Mirrors one AI request record, mapping snake_case JSON keys to camelCase properties through
 * @Json names; only id is required.
 */
package com.renmefen.mobile.ui.affaires

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class AiRequestDto(
    val id: Long,
    val uuid: String? = null,
    @Json(name = "parent_id") val parentId: Long? = null,
    val kind: String? = null,
    val prompt: String? = null,
    val status: String? = null,
    @Json(name = "status_label") val statusLabel: String? = null,
    @Json(name = "status_color") val statusColor: String? = null,
    val proposal: AiProposal? = null,
    val preview: List<AiPreview>? = null,
    val applied: List<AiAppliedResult>? = null,
    val error: String? = null,
    @Json(name = "model_used") val modelUsed: String? = null,
    @Json(name = "duration_ms") val durationMs: Long? = null,
    val tokens: Int? = null,
    val user: String? = null,
    val decider: String? = null,
    @Json(name = "created_at") val createdAt: String? = null,
    @Json(name = "created_human") val createdHuman: String? = null,
    @Json(name = "is_decidable") val isDecidable: Boolean? = null,
    val attachments: List<String>? = null,
) {
    /**
     * True only for the exact lowercase status "pending"; a null or differently cased status
     * yields false.
     */
    val isPending: Boolean get() = status == "pending"

    /**
     * Returns the first applied result with a matching index, or null when applied is null or has
     * no match.
     */
    fun resultFor(index: Int): AiAppliedResult? =
        applied?.firstOrNull { it.index == index }
}
