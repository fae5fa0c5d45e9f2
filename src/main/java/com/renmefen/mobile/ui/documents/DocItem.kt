package com.renmefen.mobile.ui.documents

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class DocItem(
    val uuid: String,
    val number: String?,        // null for drafts
    val title: String?,
    val type: String?,
    @Json(name = "type_label") val typeLabel: String?,
    val direction: String?,
    val status: String?,
    @Json(name = "status_label") val statusLabel: String?,
    @Json(name = "status_color") val statusColor: String?,
    val customer: String?,
    val date: String?,
    @Json(name = "due_date") val dueDate: String?,
    @Json(name = "total_ttc") val totalTtc: Double?,
    @Json(name = "total_ht") val totalHt: Double?,
    val currency: String?,
    @Json(name = "amount_due") val amountDue: Double? = null,
    val can: DocCan? = null,
) {
    /** "(brouillon)" when there is no number yet. */
    val displayNumber: String get() = number?.takeIf { it.isNotBlank() } ?: "(brouillon)"

    /** The server's type label, or a label derived from the type when it is missing or blank. */
    val displayTypeLabel: String get() = typeLabel?.takeIf { it.isNotBlank() } ?: documentTypeLabel(type)
}
