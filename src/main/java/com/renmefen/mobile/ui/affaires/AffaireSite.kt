/*
 * Holds a client site's address parts and optional coordinates, and derives a display address and
 * a GPS flag from them.
 */
package com.renmefen.mobile.ui.affaires

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Site client d'une affaire.
 *
 * Sans adaptateur généré (no-codegen).
 */
@JsonClass(generateAdapter = false)
data class AffaireSite(
    val address: String?,
    @Json(name = "postal_code") val postalCode: String?,
    val city: String?,
    @FlexibleDouble val lat: Double?,
    @FlexibleDouble val lng: Double?,
) {
    val fullAddress: String?
        get() {
            val cityLine = listOfNotNull(postalCode?.ifBlank { null }, city?.ifBlank { null }).joinToString(" ").ifBlank { null }
            // Blank parts are dropped before joining, so address "1 rue A", postal code "75001"
            // and a blank city give "1 rue A, 75001", and all-blank parts give null.
            return listOfNotNull(address?.ifBlank { null }, cityLine).joinToString(", ").ifBlank { null }
        }

    val hasGps: Boolean get() = lat != null && lng != null
}
