/*
 * Decoded memory list with the enabled and can_manage_company flags, each null when the server
 * omits it.
 */
package com.renmefen.mobile.ui.shell

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class AiMemoriesResponse(
    val items: List<AiMemoryDto>? = null,
    val enabled: Boolean? = null,
    @Json(name = "can_manage_company") val canManageCompany: Boolean? = null,
)
