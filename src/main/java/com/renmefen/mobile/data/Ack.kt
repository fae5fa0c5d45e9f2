package com.renmefen.mobile.data

import com.squareup.moshi.JsonClass

/**
 * Server acknowledgement: a success flag, the affected uuid, and an optional message.
 */
@JsonClass(generateAdapter = false)
data class Ack(val success: Boolean? = null, val uuid: String? = null, val message: String? = null)
