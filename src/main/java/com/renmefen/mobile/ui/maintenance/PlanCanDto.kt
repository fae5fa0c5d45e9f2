/*
 * Nullable add, move, rename and delete permission flags, parsed by Moshi from JSON.
 */
package com.renmefen.mobile.ui.maintenance

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class PlanCanDto(
    val add: Boolean?,
    val move: Boolean?,
    val rename: Boolean?,
    val delete: Boolean?,
)
