/*
 * A code and value pair, both optional, decoded from JSON.
 */
package com.renmefen.mobile.ui.pim

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class PimAttribute(
    val code: String? = null,
    val value: String? = null,
)
