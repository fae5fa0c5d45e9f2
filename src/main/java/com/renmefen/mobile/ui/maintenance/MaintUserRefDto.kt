package com.renmefen.mobile.ui.maintenance

import com.squareup.moshi.JsonClass

/** A user reference. */
@JsonClass(generateAdapter = false)
data class MaintUserRefDto(
    val id: Long? = null,
    val name: String? = null,
)
