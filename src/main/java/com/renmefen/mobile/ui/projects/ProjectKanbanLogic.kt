package com.renmefen.mobile.ui.projects

/**
 * Logique PURE du Kanban projets (aucun code Android) : ordre des colonnes du
 * board, colonne voisine d'un déplacement, premier onglet actif utile.
 */
internal object ProjectKanbanLogic {

    /**
     * Ordre des colonnes du board : d'abord les codes offerts, puis tout code
     * présent dans les projets chargés, dans l'ordre de chargement.
     * Dédupliqué, codes normalisés (trim) ; vide si aucune donnée.
     */
    fun columnKeys(offered: List<String>, present: List<String?>): List<String> {
        // A LinkedHashSet keeps first-seen order, so an offered code keeps its place even when
        // projects also carry it. Blank codes are dropped.
        val out = LinkedHashSet<String>()
        (offered + present.filterNotNull()).forEach { c ->
            val key = c.trim()
            if (key.isNotEmpty()) out += key
        }
        return out.toList()
    }

    /** Colonne offerte la plus proche dans le sens [step] à partir de [status]. */
    fun neighbor(status: String?, step: Int, columns: List<String>, offered: List<String>): String? {
        if (status == null) return null
        val idx = columns.indexOf(status)
        if (idx < 0) return null
        // step sets the direction, +1 to the right and -1 to the left. Columns not offered are
        // skipped, and null means no offered column lies that way.
        var i = idx + step
        while (i in columns.indices) {
            if (columns[i] in offered) return columns[i]
            i += step
        }
        return null
    }

    /** Première colonne peuplée hors [closed] — défaut d'onglet actif, 0 sinon. */
    fun initialColumn(columns: List<String>, counts: Map<String?, Int>, closed: Set<String> = setOf("done", "cancelled")): Int {
        // Returns index 0 when every populated column is closed or columns is empty.
        val i = columns.indexOfFirst { (counts[it] ?: 0) > 0 && it !in closed }
        return if (i >= 0) i else 0
    }

}
