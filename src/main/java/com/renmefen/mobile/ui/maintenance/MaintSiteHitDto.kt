/*
 * Holds one site search hit; uuid has no default, name and city do.
 */
package com.renmefen.mobile.ui.maintenance

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class MaintSiteHitDto(
    val uuid: String,
    val name: String? = null,
    val city: String? = null,
)
