/*
 * Holds a nullable uuid, code and name, plus the JSON key link_type mapped to linkType.
 */
package com.renmefen.mobile.ui.documents

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class DocAffaireRef(
    val uuid: String? = null,
    val code: String? = null,
    val name: String? = null,
    @Json(name = "link_type") val linkType: String? = null,
)
