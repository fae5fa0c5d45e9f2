package com.renmefen.mobile.ui.appelsoffres

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Un appel d'offre, identifié par son UUID. */
@JsonClass(generateAdapter = false)
data class AoItem(
    val uuid: String,
    val code: String? = null,
    val name: String? = null,
    val status: String? = null,
    @Json(name = "status_label") val statusLabel: String? = null,
    val priority: String? = null,
    @FlexibleDouble val budget: Double? = null,
    val currency: String? = null,
    @Json(name = "ao_reference") val aoReference: String? = null,
    @Json(name = "date_reception") val dateReception: String? = null,
    @Json(name = "date_remise") val dateRemise: String? = null,
    val city: String? = null,
    val customer: AoCustomerRef? = null,
    @Json(name = "manager_name") val managerName: String? = null,
    @Json(name = "is_open") val isOpen: Boolean? = null,
) {
    /** Titre affiché : code · nom. */
    val title: String get() = listOfNotNull(code, name).joinToString(" · ").ifEmpty { "Appel d'offre" }

    /** Ligne secondaire : client · ville. */
    val subtitle: String?
        get() = listOfNotNull(customer?.name, city).joinToString(" · ").ifEmpty { null }

    /** On préfère le flag serveur, avec repli sur le statut. */
    val open: Boolean get() = isOpen ?: (status in AO_OPEN_STATUSES)
}
