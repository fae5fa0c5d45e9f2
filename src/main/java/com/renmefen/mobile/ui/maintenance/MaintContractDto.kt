/*
 * Maps a maintenance contract from JSON through Moshi and derives the values the list shows. The
 * @Json annotations bind snake_case keys to the properties. title uses a non-blank name, then a
 * non-blank reference, then a fixed label. subtitle joins the non-blank customer and site with " ·
 * ", or is null when both are blank. matches runs a case-insensitive substring search over the
 * same text fields.
 */
package com.renmefen.mobile.ui.maintenance

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * With generateAdapter = false, Moshi code generation produces no adapter for this class, so the
 * Moshi instance must build one another way.
 */
@JsonClass(generateAdapter = false)
data class MaintContractDto(
    val uuid: String,
    val reference: String?,
    val name: String?,
    val status: String?,
    @Json(name = "contract_mode") val contractMode: String?,
    val customer: String?,
    @Json(name = "customer_site") val customerSite: String?,
    @Json(name = "start_date") val startDate: String?,
    @Json(name = "end_date") val endDate: String?,
    @Json(name = "next_visit_at") val nextVisitAt: String?,
    @Json(name = "assigned_to") val assignedTo: Long? = null,
    @Json(name = "assigned_to_name") val assignedToName: String? = null,
    @Json(name = "customer_uuid") val customerUuid: String? = null,
    @Json(name = "next_visit_at_iso") val nextVisitAtIso: String? = null
) {
    /** Titre affiché : libellé utile, jamais l'UUID. */
    val title: String
        get() = name?.takeIf { it.isNotBlank() }
            ?: reference?.takeIf { it.isNotBlank() }
            ?: "Contrat"

    /** "Client · Site", ou null si les deux sont vides. */
    val subtitle: String?
        get() = listOfNotNull(
            customer?.takeIf { it.isNotBlank() },
            customerSite?.takeIf { it.isNotBlank() }
        ).joinToString(" · ").ifEmpty { null }

    /** Recherche locale (référence, libellé, client, site). */
    fun matches(q: String): Boolean {
        // A blank or empty query matches every contract, so clearing the search shows the full
        // list.
        if (q.isBlank()) return true
        // The query is trimmed and lowercased once: " ABC " becomes "abc", which matches the
        // reference "Ref-abc1" once that is lowercased.
        val needle = q.trim().lowercase()
        // Null fields are dropped before the search, and uuid, status and the dates are never
        // searched.
        return listOfNotNull(reference, name, customer, customerSite)
            .any { it.lowercase().contains(needle) }
    }
}
