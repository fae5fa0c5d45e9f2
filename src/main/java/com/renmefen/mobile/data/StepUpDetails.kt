/*
 * Step-up details decoded from JSON with Moshi; each field defaults to null when missing, and the
 * JSON key otp_required fills otpRequired.
 */
package com.renmefen.mobile.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class StepUpDetails(
    val scope: String? = null,
    val minutes: Int? = null,
    val endpoint: String? = null,
    @Json(name = "otp_required") val otpRequired: Boolean? = null,
)
