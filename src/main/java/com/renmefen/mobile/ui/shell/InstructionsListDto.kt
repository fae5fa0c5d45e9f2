/*
 * Models a parsed instructions payload: module groups, a loose texts map, a permissions object, an
 * enabled flag and an action map.
 */
package com.renmefen.mobile.ui.shell

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * No adapter is generated for this class, and every field is nullable with a null default.
 */
@JsonClass(generateAdapter = false)
data class InstructionsListDto(
    val modules: List<InstructionModuleGroupDto>? = null,
    val texts: Map<String, Any?>? = null,
    val can: InstructionsCanDto? = null,
    val enabled: Boolean? = null,
    @Json(name = "allowed_actions") val allowedActions: Map<String, String>? = null,
)
