package com.renmefen.mobile.ui.hr

import com.squareup.moshi.JsonClass

/**
 * Decoded approve and reject permissions; any missing field stays null.
 */
@JsonClass(generateAdapter = false)
data class LeaveCan(
    val approve: Boolean? = null,
    val reject: Boolean? = null
)
