/*
 * Parses an entity's root folder id from its JSON reference.
 */
package com.renmefen.mobile.ui.ged

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class EntityGedRef(
    @FlexibleDouble @Json(name = "root_folder_id") val rootFolderId: Double? = null,
) {
    /**
     * Truncates the parsed double, so 12.0 gives 12; null stays null.
     */
    val folderId: Long? get() = rootFolderId?.toLong()
}
