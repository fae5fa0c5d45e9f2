/*
 * Holds one form field and turns it into a map with length-capped values, leaving out null
 * optional properties.
 */
package com.renmefen.mobile.ui.shell

data class JulesFormField(
    val name: String,
    val label: String? = null,
    val type: String? = null,
    val value: String = "",
    val options: List<String>? = null,
) {
    fun toMap(): Map<String, Any> = buildMap {
        put("name", name.take(150))
        if (label != null) put("label", label.take(500))
        if (type != null) put("type", type.take(40))
        put("value", value.take(2_000))
        // Caps the list at 60 options; each option string keeps its full length.
        if (options != null) put("options", options.take(60))
    }
}
