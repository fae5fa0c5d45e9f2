/*
 * One expense category decoded by Moshi, with snake_case keys mapped through @Json. Every field
 * except id may be null.
 */
package com.renmefen.mobile.ui.expenses

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ExpenseCategory(
    val id: Long,
    val name: String?,
    val color: String?,
    @Json(name = "requires_receipt") val requiresReceipt: Boolean?,
    @Json(name = "is_mileage") val isMileage: Boolean?,
    @Json(name = "max_amount") val maxAmount: Double?,
) {
    /**
     * A null or blank name displays as "Catégorie #" followed by the id.
     */
    val displayName: String get() = name?.takeIf { it.isNotBlank() } ?: "Catégorie #$id"
}
