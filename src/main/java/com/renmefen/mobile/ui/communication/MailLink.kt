package com.renmefen.mobile.ui.communication

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * A read-only link (`{ link_id, kind, module, type_label, label, nav_uuid, source }`).
 */
@JsonClass(generateAdapter = false)
data class MailLink(
    @Json(name = "link_id") val linkId: Long,
    val kind: String? = null,
    val module: String? = null,
    @Json(name = "type_label") val typeLabel: String? = null,
    val label: String? = null,
    @Json(name = "nav_uuid") val navUuid: String? = null,
    val source: String? = null,
)
