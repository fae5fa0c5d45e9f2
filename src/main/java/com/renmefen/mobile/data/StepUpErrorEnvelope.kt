/*
 * Top-level JSON wrapper whose error field holds the step-up error, or null when the body has
 * none.
 */
package com.renmefen.mobile.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class StepUpErrorEnvelope(
    val error: StepUpError? = null,
)
