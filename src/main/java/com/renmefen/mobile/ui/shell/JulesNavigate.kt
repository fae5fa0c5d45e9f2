/*
 * Builds a navigation intent from a loosely typed map returned by Jules and turns it into a link
 * for the open action. fromMap trims the strings and turns params into text. toLink uses path
 * before url and treats blank values as absent.
 */
package com.renmefen.mobile.ui.shell

/** Intention de navigation renvoyée par Jules. */
data class JulesNavigate(
    val screen: String? = null,
    val params: Map<String, String> = emptyMap(),
    val label: String? = null,
    val url: String? = null,
    val path: String? = null,
) {
    /** Forme compacte réutilisée par l'action « Ouvrir » — null si aucune destination exploitable. */
    fun toLink(): JulesLink? {
        val dest = path?.takeUnless { it.isBlank() } ?: url?.takeUnless { it.isBlank() }
        // A screen alone still gives a link, with an empty string as its destination.
        if (dest == null && screen.isNullOrBlank()) return null
        return JulesLink(label?.takeUnless { it.isBlank() } ?: "Ouvrir",
            dest ?: "", screen = screen?.takeUnless { it.isBlank() }, params = params)
    }

    companion object {
        fun fromMap(raw: Map<*, *>?): JulesNavigate? {
            // Valeur texte non vide (après trim) pour la clé donnée, sinon null.
            fun Map<*, *>.s(k: String): String? =
                (this[k] as? String)?.trim()?.takeIf { it.isNotEmpty() }

            // A nested "navigate" map is used when present; otherwise the whole map is read as the
            // intent.
            val m = (raw?.get("navigate") as? Map<*, *>) ?: raw ?: return null
            val mp = (m["params"] as? Map<*, *>) ?: emptyMap<Any, Any>()
            // Entries are dropped if the key is not a String or the value is not a String, Number
            // or Boolean. Whole numbers lose their decimal part, so 3.0 becomes "3" while 2.5
            // stays "2.5".
            val params = mp.mapNotNull { (k, v) ->
                val key = k as? String ?: return@mapNotNull null
                (when (v) {
                    is String -> v
                    is Number -> { val d = v.toDouble(); if (d % 1.0 == 0.0) d.toLong().toString() else d.toString() }
                    is Boolean -> v.toString()
                    else -> null
                })?.let { key to it }
            }.toMap()
            val n = JulesNavigate(
                screen = m.s("screen"),
                params = params,
                label = m.s("label"),
                url = m.s("url"),
                path = m.s("path"),
            )
            // A label or params alone is not enough; at least one of screen, path or url must be
            // present.
            return if (n.screen == null && n.path == null && n.url == null) null else n
        }
    }
}
