package com.renmefen.mobile.data

import com.squareup.moshi.JsonClass

/**
 * A module's per-surface presence; `null` when unset.
 */
@JsonClass(generateAdapter = false)
data class ServerModuleSurfaces(
    val mobile: Boolean? = null,
    val desktop: Boolean? = null,
)
