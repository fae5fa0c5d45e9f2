/*
 * Reads display strings from an optional map of nested maps. find resolves a key, get and first
 * skip blank values, and group and label read maps of labels.
 */
package com.renmefen.mobile.ui.shell

class InstructionTexts(private val raw: Map<String, Any?>?) {
    fun get(key: String, fallback: String): String = find(key)?.takeIf(String::isNotBlank) ?: fallback
    // Looks up the key directly, then as a dot-separated path through nested maps.
    fun find(key: String): String? {
        val map = raw ?: return null
        (map[key] as? String)?.let { return it }
        // A dotted key that is missing at the top level is walked as a path, so "a.b" reads
        // raw["a"]["b"].
        if (!key.contains('.')) return null
        var cur: Any? = map
        for (part in key.split('.')) {
            cur = (cur as? Map<*, *>)?.get(part) ?: return null
        }
        return cur as? String
    }
    fun first(vararg keys: String): String? = keys.firstNotNullOfOrNull { find(it)?.takeIf(String::isNotBlank) }
    fun group(vararg names: String): Map<String, String> {
        val map = raw ?: return emptyMap()
        // Only the first name that holds a map is used, and within it only string keys whose
        // values are strings or carry a "label" string.
        return names.firstNotNullOfOrNull { name ->
            (map[name] as? Map<*, *>)?.mapNotNull { (k, v) ->
                val key = k as? String ?: return@mapNotNull null
                val value = when (v) { is String -> v; is Map<*, *> -> v["label"] as? String; else -> null } ?: return@mapNotNull null
                key to value
            }?.toMap()
        } ?: emptyMap()
    }
    /**
     * Tries the group name, then the group name with a trailing "s" removed, so "roles" falls back
     * to "role". A null key returns null.
     */
    fun label(group: String, key: String?): String? =
        key?.let { this.group(group, group.removeSuffix("s"))[it] }
}
