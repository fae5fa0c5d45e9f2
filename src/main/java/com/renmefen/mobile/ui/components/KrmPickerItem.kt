package com.renmefen.mobile.ui.components

/** Option de selection : clé stable + texte d'affichage (+ contexte optionnel). */
data class KrmPickerItem<T>(
    val key: T,
    val title: String,
    val subtitle: String? = null,
) {
    /**
     * A blank query matches every item; a null subtitle never matches.
     */
    fun matches(q: String): Boolean =
        q.isBlank() || title.contains(q, ignoreCase = true) ||
            (subtitle?.contains(q, ignoreCase = true) ?: false)
}
