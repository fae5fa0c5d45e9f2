/*
 * Models a sign result: a uuid, status text, an is_signed flag and nested signature details, all
 * defaulting to null.
 */
package com.renmefen.mobile.ui.maintenance

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class PassageSignResultDto(
    val uuid: String? = null,
    val status: String? = null,
    @Json(name = "is_signed") val isSigned: Boolean? = null,
    val signature: PassageSignatureDto? = null,
)
