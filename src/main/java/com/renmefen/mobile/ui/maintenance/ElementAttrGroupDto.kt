/*
 * Named group of element attributes; the attribute list may be null rather than empty.
 */
package com.renmefen.mobile.ui.maintenance

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ElementAttrGroupDto(
    val name: String,
    val attributes: List<ElementAttrDto>?,
)
