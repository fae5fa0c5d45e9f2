/*
 * Holds default share settings: an enabled flag, an expiry in days and a maximum download count,
 * all optional.
 */
package com.renmefen.mobile.ui.ged

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class GedShareDefaults(
    val enabled: Boolean? = null,
    @Json(name = "expiry_days") val expiryDays: Int? = null,
    @Json(name = "max_downloads") val maxDownloads: Int? = null,
)
