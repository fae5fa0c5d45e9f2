/*
 * Parses a folder reply whose id may arrive as folder_id or id.
 */
package com.renmefen.mobile.ui.ged

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class EnsureFolderResult(
    @FlexibleDouble @Json(name = "folder_id") val folderId: Double? = null,
    @FlexibleDouble val id: Double? = null,
) {
    /**
     * folderId wins over id; a value of 42.0 becomes 42.
     */
    val resolved: Long? get() = (folderId ?: id)?.toLong()
}
