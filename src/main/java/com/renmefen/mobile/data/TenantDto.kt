/*
 * Describes one tenant as decoded from JSON, mapping snake_case keys to properties and leaving
 * every field nullable.
 */
package com.renmefen.mobile.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * With generateAdapter set to false, Moshi generates no adapter for this class.
 */
@JsonClass(generateAdapter = false)
data class TenantDto(
    val uuid: String?,
    val name: String?,
    val slug: String?,
    @Json(name = "primary_color") val primaryColor: String?,
    val type: String? = null,
    @Json(name = "parent_uuid") val parentUuid: String? = null,
    @Json(name = "parent_name") val parentName: String? = null,
    @Json(name = "is_current") val isCurrent: Boolean? = null,
    val timezone: String? = null,
    // Taux de TVA de ce tenant (ventes, puis achats).
    @Json(name = "vat_rates") val vatRates: List<VatRateDto>? = null,
    @Json(name = "purchase_vat_rates") val purchaseVatRates: List<VatRateDto>? = null,
) {
    /**
     * Only the exact lowercase "workspace" gives true; a null or differently cased type gives
     * false.
     */
    val isWorkspace: Boolean get() = type == "workspace"
}
