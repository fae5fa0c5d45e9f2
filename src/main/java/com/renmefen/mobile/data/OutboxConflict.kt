package com.renmefen.mobile.data

import com.squareup.moshi.JsonClass

/** The server's current state for a conflicting mutation, for manual resolution. */
@JsonClass(generateAdapter = false)
data class OutboxConflict(
    /** The conflicting row's current server version. */
    val serverVersion: String? = null,
    /** Current server snapshot as display strings. Top-level keys carry the displayed value;
     *  a nested object also adds per-leaf `key.leaf` entries. */
    val current: Map<String, String> = emptyMap(),
    /** The payload keys the server says conflict. */
    val fields: List<String> = emptyList(),
    val detectedAt: Long = 0L,
) {
    companion object {
        /**
         * Returns null when the body is blank, is not a JSON object, or has no error.details
         * object.
         */
        fun parse(body: String?, now: Long = System.currentTimeMillis()): OutboxConflict? {
            if (body.isNullOrBlank()) return null
            val root = runCatching {
                ApiFactory.moshi.adapter(Any::class.java).fromJson(body) as? Map<*, *>
            }.getOrNull() ?: return null
            val details = (root["error"] as? Map<*, *>)?.get("details") as? Map<*, *> ?: return null
            // Nested objects are added whole under their key and again per leaf, so {"a":{"b":1}}
            // yields entries a and a.b.
            val current = mutableMapOf<String, String>()
            ((details["current"] as? Map<*, *>) ?: emptyMap<Any, Any>()).forEach { (key, value) ->
                OutboxConflicts.display(value)?.let { current[key as String] = it }
                (value as? Map<*, *>)?.forEach { (leaf, leafValue) ->
                    OutboxConflicts.display(leafValue)?.let { current["$key.$leaf"] = it }
                }
            }
            // A non-string version becomes null and non-string field entries are dropped.
            return OutboxConflict(
                serverVersion = details["version"] as? String,
                current = current,
                fields = ((details["fields"] as? List<*>).orEmpty()).filterIsInstance<String>(),
                detectedAt = now,
            )
        }
    }
}
