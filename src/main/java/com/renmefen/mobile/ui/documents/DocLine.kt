/*
 * Holds one document line as read from backend JSON, with snake_case keys mapped by the @Json
 * names. The typed style is rebuilt from the loosely typed raw style value each time it is read.
 */
package com.renmefen.mobile.ui.documents

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class DocLine(
    val type: String?,
    val reference: String?,
    val description: String?,
    val quantity: Double?,
    val unit: String?,
    @Json(name = "unit_price_ht") val unitPriceHt: Double?,
    @Json(name = "tax_rate")       val taxRate: Double?,
    /** Remise appliquée sur la ligne. */
    @Json(name = "discount_type")  val discountType: String? = null,
    @Json(name = "discount_value") val discountValue: Double? = null,
    @Json(name = "total_ht")       val totalHt: Double?,
    @Json(name = "total_ttc")      val totalTtc: Double?,
    /** Style brut de la ligne, tel que décodé depuis le JSON du backend. */
    @Json(name = "style")          val styleRaw: Any? = null,
    val id: Long? = null,
) {
    /**
     * Recomputed on every access rather than stored. It is null when styleRaw is absent or is not
     * a JSON object.
     */
    val style: DocLineStyle?
        get() {
            val m = styleRaw as? Map<*, *> ?: return null
            // A key that is missing or holds another type becomes null on its own. For example,
            // {"bold": "yes", "align": "left"} yields bold = null and align = "left".
            return DocLineStyle(
                bold = m["bold"] as? Boolean,
                italic = m["italic"] as? Boolean,
                underline = m["underline"] as? Boolean,
                align = m["align"] as? String,
                color = m["color"] as? String,
            )
        }
}
