/*
 * Holds one intervention line entered on the device and turns it into a request map whose
 * snake_case keys match InterventionItemDto's JSON names.
 */
package com.renmefen.mobile.ui.interventions

/** One intervention line to submit; [toMap] leaves out null fields and a zero discount. */
data class InterventionItemInput(
    val type: String,
    val pimProductId: Long? = null,
    val productSku: String? = null,
    val productName: String? = null,
    val description: String? = null,
    val quantity: Double,
    val unit: String,
    val unitPriceHt: Double,
    val taxRate: Double,
    val discountPercent: Double = 0.0,
) {
    fun toMap(): Map<String, @JvmSuppressWildcards Any> = buildMap {
        put("type", type)
        put("quantity", quantity)
        put("unit", unit)
        put("unit_price_ht", unitPriceHt)
        put("tax_rate", taxRate)
        // As a non-null Double, -0.0 also equals 0.0 here and is dropped; 5.0 is sent.
        if (discountPercent != 0.0) put("discount_percent", discountPercent)
        pimProductId?.let { put("pim_product_id", it) }
        productSku?.let { put("product_sku", it) }
        productName?.let { put("product_name", it) }
        description?.let { put("description", it) }
    }
}
