package com.renmefen.mobile.ui.personalinfo

import com.squareup.moshi.JsonClass

/** Envelope for a single request — `{ request }`. */
@JsonClass(generateAdapter = false)
data class PiRequestEnvelope(val request: PiRequest? = null)
