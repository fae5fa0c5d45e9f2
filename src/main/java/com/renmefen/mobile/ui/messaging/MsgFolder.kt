/*
 * One folder, named by id and name; the optional depth and parent_id place it within a tree.
 */
package com.renmefen.mobile.ui.messaging

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class MsgFolder(
    val id: Long,
    val name: String,
    val color: String?,
    val depth: Int?,
    @Json(name = "parent_id") val parentId: Long?,
)
