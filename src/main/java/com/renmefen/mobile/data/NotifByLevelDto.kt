/*
 * Holds notification counts per level parsed from JSON, which can also be read as a map keyed by
 * level name.
 */
package com.renmefen.mobile.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class NotifByLevelDto(
    val critical: Int? = null,
    val important: Int? = null,
    val normal: Int? = null,
    val discreet: Int? = null,
) {
    /**
     * Absent levels become 0, so all four keys always appear.
     */
    fun toMap(): Map<String, Int> = mapOf(
        "critical" to (critical ?: 0),
        "important" to (important ?: 0),
        "normal" to (normal ?: 0),
        "discreet" to (discreet ?: 0),
    )
}
