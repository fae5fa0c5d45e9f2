package com.renmefen.mobile.ui.components

import com.renmefen.mobile.data.ListSortDto

/**
 * Sélection du panneau de filtres + tri d'une page liste.
 *  - [selected] : `facetKey -> keys` sélectionnées pour chaque famille de filtres.
 * Taper une valeur déjà sélectionnée la désélectionne ; on peut aussi réinitialiser tout le panneau
 * ou une seule famille de filtres.
 */
data class ListQuery(
    val selected: Map<String, List<String>> = emptyMap(),
    /** Colonne triée (ex. "ref") ou null = tri par défaut du backend. */
    val sortKey: String? = null,
    val sortDir: String = "asc",
) {
    /** Cette clé de valeur est-elle sélectionnée dans la famille ? */
    fun isSelected(facet: String, key: String): Boolean = selected[facet]?.contains(key) == true

    /** Clés sélectionnées pour une famille (liste vide si rien). */
    fun selectedIn(facet: String): List<String> = selected[facet].orEmpty()

    /** Au moins un filtre actif (déclenche l'indicateur du bouton « Filtrer »). */
    val hasFilters: Boolean get() = selected.values.any { it.isNotEmpty() }

    /**
     * Bascule une valeur : si présente, on la retire ; sinon on l'ajoute.
     * [multi] = facette multi-sélectionnable qui **cumule** ; sinon (choix unique) remplace les autres
     * valeurs de la famille. Une famille vidée est retirée de la sélection.
     */
    fun toggle(facet: String, key: String, multi: Boolean): ListQuery {
        val cur = selected[facet].orEmpty()
        // Removal applies even to a single-choice family. Example: cur = [a, b], tapping c gives
        // [a, b, c] when multi, [c] otherwise; tapping a gives [b].
        val next = if (key in cur) cur - key else if (multi) cur + key else listOf(key)
        // A family emptied by the toggle is dropped from the map, so no empty list is left behind.
        return copy(selected = if (next.isEmpty()) selected - facet else selected + (facet to next))
    }

    /** Réinitialise une seule famille de filtres. */
    fun clear(facet: String): ListQuery = copy(selected = selected - facet)

    /** Réinitialise tous les filtres du panneau. */
    fun clearAll(): ListQuery = copy(selected = emptyMap())

    /** Cycle un clic sur une colonne triable : même colonne que le tri en vigueur ⇒ inverse asc/desc ;
     *  nouvelle colonne ⇒ sens par défaut de la colonne.
     *  [applied] = le tri réellement appliqué, utilisé comme tri en vigueur quand rien n'a encore été
     *  choisi côté UI (sens asc s'il n'en donne pas). [applied] null = repli sur l'état UI. */
    fun sortBy(key: String, applied: ListSortDto? = null): ListQuery {
        // The UI choice wins; the applied sort only counts while no column has been picked in the
        // UI.
        val effKey = sortKey ?: applied?.key
        // Example: sortKey null and applied = ref/desc. Clicking "ref" gives ref/asc.
        val effDir = if (sortKey != null) sortDir else (applied?.dir ?: "asc")
        return if (key == effKey) copy(sortKey = key, sortDir = if (effDir == "asc") "desc" else "asc")
        else copy(sortKey = key, sortDir = defaultSortDir(key))
    }

    /** Réinitialise le tri (repasse sur le tri par défaut du backend). */
    fun resetSort(): ListQuery = copy(sortKey = null, sortDir = "asc")

    /**
     * Renvoie la sélection en **paramètres de requête** (valeurs vides ignorées).
     *  - par défaut : `facet` → `keys` joints par virgule.
     *  - [arrayForm] : les [FREE_VALUE_FACETS] passent par [arrayParams] ; les autres restent en CSV.
     * Un tri choisi ajoute `sort` et `dir` (`desc` ou `asc`).
     */
    fun toParams(arrayForm: Boolean = false): Map<String, String> {
        val out = mutableMapOf<String, String>()
        for ((facet, keys) in selected) {
            // Blank keys are dropped, so a family holding only blanks emits no parameter.
            val clean = keys.filter { it.isNotBlank() }
            if (clean.isEmpty()) continue
            if (arrayForm && facet in FREE_VALUE_FACETS) out.putAll(arrayParams(facet, clean))
            else out[facet] = clean.joinToString(",")
        }
        if (sortKey != null) {
            // These are written after the facets, so they overwrite a facet keyed "sort" or "dir".
            out["sort"] = sortKey
            // Any direction other than "desc" is sent as "asc".
            out["dir"] = if (sortDir == "desc") "desc" else "asc"
        }
        return out
    }
}
