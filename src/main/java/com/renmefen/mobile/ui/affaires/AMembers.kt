/*
 * Groups a manager id, member entries, role entries and a string-to-boolean map from one JSON
 * object.
 */
package com.renmefen.mobile.ui.affaires

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class AMembers(
    @Json(name = "manager_id") val managerId: Long? = null,
    val items: List<AMember>? = null,
    val roles: List<ARole>? = null,
    val can: Map<String, Boolean>? = null,
)
