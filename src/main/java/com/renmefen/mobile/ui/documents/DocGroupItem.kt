/*
 * Represents one document row decoded by Moshi, where only uuid has no default; the computed
 * getters turn nullable server fields into display values with fallbacks.
 */
package com.renmefen.mobile.ui.documents

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class DocGroupItem(
    val uuid: String,
    val number: String? = null,
    val type: String? = null,
    @Json(name = "type_label") val typeLabel: String? = null,
    val title: String? = null,
    val customer: String? = null,
    val date: String? = null,
    @FlexibleDouble @Json(name = "total_ttc") val totalTtc: Double? = null,
    val currency: String? = null,
    val status: String? = null,
    @Json(name = "can_send") val canSend: Boolean? = null,
    val reason: String? = null,
    @Json(name = "attachments_count") val attachmentsCount: Int? = null,
) {
    /**
     * Null counts the same as false, so a missing can_send key leaves the document not sendable.
     */
    val isSendable: Boolean get() = canSend == true
    /**
     * A null or blank number shows as "(brouillon)"; e.g. "" and "  " both give "(brouillon)".
     */
    val displayNumber: String
        get() = number?.takeIf { it.isNotBlank() } ?: "(brouillon)"
    /**
     * A null or blank type_label falls back to documentTypeLabel(type), and the result stays
     * nullable.
     */
    val displayTypeLabel: String?
        get() = typeLabel?.takeIf { it.isNotBlank() } ?: documentTypeLabel(type)
}
