/*
 * Describes a module group decoded from JSON; any missing field stays null.
 */
package com.renmefen.mobile.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ServerModuleGroup(
    val id: String? = null,
    val label: String? = null,
    val order: Int? = null
)
