/*
 * Wraps the draft's raw fields value and exposes it as a map, or an empty one.
 */
package com.renmefen.mobile.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class EditLockDraftPayload(
    val fields: Any? = null,
) {
    /**
     * The cast checks only that fields is a Map, not its key or value types; null or any
     * non-object value yields an empty map.
     */
    @Suppress("UNCHECKED_CAST")
    val fieldsMap: Map<String, Any?>
        get() = (fields as? Map<String, Any?>) ?: emptyMap()

}
