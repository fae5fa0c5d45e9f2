package com.renmefen.mobile.ui.affaires

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Un document trouvé par la recherche. */
@JsonClass(generateAdapter = false)
data class ADocHit(
    val id: Long? = null,
    val uuid: String? = null,
    @Json(name = "document_number") val documentNumber: String? = null,
    val date: String? = null,
    @FlexibleDouble val total: Double? = null,
    val type: String? = null,
    val customer: Any? = null,
    val text: String? = null,
) {
    /** Le client peut arriver en chaîne ou en objet. */
    val customerName: String?
        get() = (customer as? String)
            ?: (customer as? Map<*, *>)?.get("name") as? String
}
