/*
 * Describes a screen's form and flattens it into a map whose sizes are capped.
 */
package com.renmefen.mobile.ui.shell

/** Form descriptor of a screen — `{title,fields,tabs}`. */
data class JulesScreenForm(
    val title: String? = null,
    val fields: List<JulesFormField> = emptyList(),
    val tabs: List<String>? = null,
) {
    /**
     * A null title or tabs leaves its key out, but "fields" is always present, even when empty.
     */
    fun toMap(): Map<String, Any> = buildMap {
        title?.let { put("title", it.take(200)) }
        put("fields", fields.take(100).map { it.toMap() })
        tabs?.let { put("tabs", it.take(80)) }
    }
}
