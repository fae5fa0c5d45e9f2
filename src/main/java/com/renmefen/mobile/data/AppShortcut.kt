/*
 * Holds one grid shortcut parsed by Moshi; only type and ref are required, and folderId maps to
 * the JSON field folder_id.
 */
package com.renmefen.mobile.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Item shortcut yang ditampilkan di grid. [key] = "$type:$ref" sebagai
 * identitas item.
 */
@JsonClass(generateAdapter = false)
data class AppShortcut(
    val type: String,
    val ref: String,
    val label: String? = null,
    val subtitle: String? = null,
    val icon: String? = null,
    @Json(name = "folder_id") val folderId: Long? = null,
    val uuid: String? = null,
    val unread: Int? = null,
    val status: String? = null,
    val color: String? = null,
) {
    /**
     * Recomputed on each read, so type "app" with ref "7" gives "app:7".
     */
    val key: String get() = "$type:$ref"
}
