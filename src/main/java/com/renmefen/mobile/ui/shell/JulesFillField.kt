/*
 * Converts loosely typed decoded JSON into fill fields, dropping list elements that are not maps
 * or have a blank name.
 */
package com.renmefen.mobile.ui.shell

// ■ JULES — defensiver Parser für gemischte JSON-Skalare/Objekte (Exoten werden übersprungen).
data class JulesFillField(
    val name: String,
    val value: String?,
    val display: String? = null, // MENSCHENLESBAR, bevorzugt vor value
) {
    /**
     * A blank display still takes precedence over value, so the result is null rather than value.
     */
    val shown: String? get() = (display ?: value)?.trim()?.takeIf { it.isNotEmpty() }
    companion object {
        fun listOf(raw: Any?): List<JulesFillField> =
            ((raw as? List<*>) ?: emptyList<Any>()).mapNotNull { el ->
                val m = el as? Map<*, *> ?: return@mapNotNull null
                val name = (m["name"] as? String)?.trim()?.takeIf { it.isNotEmpty() }
                    ?: return@mapNotNull null
                JulesFillField(name = name, value = scalar(m["value"]), display = scalar(m["display"]))
            }

        private fun scalar(v: Any?): String? = when (v) {
            is String -> v
            is Number -> if (v.toDouble() % 1.0 == 0.0 && kotlin.math.abs(v.toDouble()) < 1e15)
                v.toDouble().toLong().toString() else v.toDouble().toString()
            is Boolean -> v.toString()
            else -> null
        }
    }
}
