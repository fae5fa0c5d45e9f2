/*
 * Bundles the folders with root_id and linked, and picks the first folder at depth 0 (a null depth
 * counts as 0) named Messagerie in any case, or null.
 */
package com.renmefen.mobile.ui.messaging

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class MsgFolders(
    @Json(name = "root_id") val rootId: Long?,
    val folders: List<MsgFolder>?,
    val linked: MsgLinked?,
) {
    /** The "Messagerie" root folder (depth 0). */
    val messagerieFolder: MsgFolder?
        get() = folders?.firstOrNull { (it.depth ?: 0) == 0 && it.name.equals("Messagerie", ignoreCase = true) }
}
