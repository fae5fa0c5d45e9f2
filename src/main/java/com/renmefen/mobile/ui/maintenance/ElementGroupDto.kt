/*
 * Identifies an element group by uuid and name, either possibly null.
 */
package com.renmefen.mobile.ui.maintenance

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ElementGroupDto(
    val uuid: String?,
    val name: String?,
)
