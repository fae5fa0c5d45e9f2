/*
 * Two nullable flags: whether a signature is required and whether a signatory function is
 * required.
 */
package com.renmefen.mobile.ui.maintenance

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class PassageSignaturePolicyDto(
    val required: Boolean? = null,
    @Json(name = "function_required") val functionRequired: Boolean? = null,
)
