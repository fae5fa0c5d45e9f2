/*
 * Maps a JSON site address, reading postal_code into postalCode, and formats it as one line.
 */
package com.renmefen.mobile.ui.appelsoffres

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Adresse du chantier. */
@JsonClass(generateAdapter = false)
data class AoSite(
    val address: String? = null,
    @Json(name = "postal_code") val postalCode: String? = null,
    val city: String? = null
) {
    /**
     * Blank parts are dropped: address "1 rue X" with city "Lyon" and no postal code gives "1 rue
     * X, Lyon"; all blank gives null.
     */
    val fullAddress: String?
        get() = listOfNotNull(
            address?.takeIf { it.isNotBlank() },
            listOfNotNull(postalCode?.takeIf { it.isNotBlank() }, city?.takeIf { it.isNotBlank() })
                .joinToString(" ").ifBlank { null }
        ).joinToString(", ").ifBlank { null }
}
