package com.renmefen.mobile.data

/**
 * One card entry of the home layout.
 *
 * In JSON it is either a bare id string (`"loan"`) or an object
 * `{"id": "add_data", "key": "work_report", "config": {...}}`. Kept as one
 * model (id + optional key + config), so code that only needs the id can
 * ignore the extras. See [HomeCardEntryAdapter] for the conversion.
 */
data class HomeCardEntry(
    val id: String,
    val key: String? = null,
    val config: Map<String, Any?>? = null,
) {
    companion object {
        /**
         * Bare-string form with no key and no config, so the adapter writes it back as a plain
         * string.
         */
        fun simple(id: String) = HomeCardEntry(id = id)
    }
}
