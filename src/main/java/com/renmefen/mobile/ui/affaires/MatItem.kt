package com.renmefen.mobile.ui.affaires

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Item matériel/commande d'une affaire.
 */
@JsonClass(generateAdapter = false)
data class MatItem(
    val id: Long,
    val label: String? = null,
    val reference: String? = null,
    /** Sous-catégorie matériau. */
    @Json(name = "category_id") val categoryId: Long? = null,
    @FlexibleDouble val quantity: Double? = null,
    val unit: String? = null,
    @FlexibleDouble @Json(name = "cost_price") val costPrice: Double? = null,
    @FlexibleDouble @Json(name = "sell_price") val sellPrice: Double? = null,
    @FlexibleDouble @Json(name = "total_sell") val totalSell: Double? = null,
    @FlexibleDouble @Json(name = "total_cost") val totalCost: Double? = null,
    val status: String? = null,
    @Json(name = "in_quote") val inQuote: Boolean? = null,
    @Json(name = "is_billable") val isBillable: Boolean? = null,
    @Json(name = "needs_review") val needsReview: Boolean? = null,
    val invoiced: Boolean? = null,
    @Json(name = "expense_date") val expenseDate: String? = null,
    val photo: FieldPhoto? = null,
    @Json(name = "can_validate") val canValidate: Boolean? = null,
)
