/*
 * Four nullable Moshi-mapped fields; any key missing from the JSON stays null.
 */
package com.renmefen.mobile.ui.tickets

import com.squareup.moshi.JsonClass

/**
 * With generateAdapter = false, Moshi codegen builds no adapter for this class.
 */
@JsonClass(generateAdapter = false)
data class TicketReplyEmail(
    val available: Boolean? = null,
    val to: String? = null,
    val from: String? = null,
    val problem: String? = null,
)
