package com.renmefen.mobile.data

import com.squareup.moshi.JsonClass

/**
 * Both fields may be absent; merge then falls back to defaults.
 */
@JsonClass(generateAdapter = false)
data class NotifLevelsResponse(
    val levels: List<NotifLevelDto>? = null,
    val quiet: NotifQuietDto? = null,
)
