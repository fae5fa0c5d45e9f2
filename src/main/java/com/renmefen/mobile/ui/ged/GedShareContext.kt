/*
 * Bundles share defaults, senders, recipients, selection and my_links links; every part may be
 * null and defaults to null.
 */
package com.renmefen.mobile.ui.ged

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class GedShareContext(
    val defaults: GedShareDefaults? = null,
    val senders: List<GedShareSender>? = null,
    val recipients: List<GedShareRecipient>? = null,
    val selection: GedShareSelection? = null,
    @Json(name = "my_links") val myLinks: List<GedShareLink>? = null,
)
