package com.renmefen.mobile.ui.customers

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Customer group (grupa klientów) record.
 */
@JsonClass(generateAdapter = false)
data class CustomerGroup(
    val id: Long,
    val uuid: String? = null,
    val code: String? = null,
    val name: String? = null,
    val color: String? = null,
    @Json(name = "parent_id") val parentId: Long? = null,
)
