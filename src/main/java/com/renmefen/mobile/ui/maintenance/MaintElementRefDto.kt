/*
 * Minimal element reference with uuid, name and code, all optional and null by default.
 */
package com.renmefen.mobile.ui.maintenance

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class MaintElementRefDto(
    val uuid: String? = null,
    val name: String? = null,
    val code: String? = null,
)
