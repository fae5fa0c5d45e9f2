/*
 * Holds optional intervention defaults decoded from JSON and a fixed fallback status.
 */
package com.renmefen.mobile.ui.maintenance

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class MaintInterventionDefaultsDto(
    val status: String? = null,
    @Json(name = "auto_line") val autoLine: Boolean? = null
) {
    companion object {
        const val FALLBACK_STATUS = "completed"
    }
}
