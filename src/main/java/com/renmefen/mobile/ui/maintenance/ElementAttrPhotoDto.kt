/*
 * Pairs an attribute code with a photo URL; both may be null.
 */
package com.renmefen.mobile.ui.maintenance

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ElementAttrPhotoDto(
    val code: String?,
    val url: String?,
)
