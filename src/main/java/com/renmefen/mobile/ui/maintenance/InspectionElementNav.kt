package com.renmefen.mobile.ui.maintenance

/**
 * Navigation entre les éléments d'un passage d'inspection :
 * « élément suivant » et libellé de progression.
 */
internal object InspectionElementNav {

    /** Clé de l'élément suivant dans la liste, ou `null` s'il est le
     *  dernier ou inconnu. */
    fun next(keys: List<String>, current: String?): String? {
        if (current == null) return null
        // With duplicate keys, indexOf picks the first match; an absent key gives -1.
        val i = keys.indexOf(current)
        return if (i >= 0 && i + 1 < keys.size) keys[i + 1] else null
    }

    /** Libellé de progression « Élément 2 sur 5 » (null si inconnu). */
    fun position(keys: List<String>, current: String?): String? {
        if (current == null) return null
        val i = keys.indexOf(current)
        // One-based: key b in [a, b, c] reads Élément 2 sur 3.
        return if (i >= 0) "Élément ${i + 1} sur ${keys.size}" else null
    }
}
