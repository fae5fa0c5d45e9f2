/*
 * Holds a toggle response for an id, mapping the is_active and is_default JSON keys to camelCase
 * flags that stay null when absent.
 */
package com.renmefen.mobile.ui.communication

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class MailToggleResult(
    val id: Long? = null,
    @Json(name = "is_active") val isActive: Boolean? = null,
    @Json(name = "is_default") val isDefault: Boolean? = null,
)
