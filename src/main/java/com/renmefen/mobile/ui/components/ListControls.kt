package com.renmefen.mobile.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.renmefen.mobile.data.FacetDto
import com.renmefen.mobile.data.ListMetaDto
import com.renmefen.mobile.data.ListSortDto
import com.renmefen.mobile.data.SortOptionDto

/** État des contrôles de liste : filtres, tri et recherche, plus les métadonnées serveur
 *  (facettes, options de tri, tri appliqué, summary) absorbées. Réutilisable pour toute liste. */
class ListControls(val singleSelect: Set<String> = emptySet()) {

    var query by mutableStateOf(ListQuery())
    /** Affichage à plat ou groupé. */
    var listView by mutableStateOf(ListView.LIST)

    /** Facettes résolues serveur ; null tant que la meta n'est pas chargée. */
    var facets by mutableStateOf<Map<String, List<FacetDto>>?>(null)
        /**
         * Metadata setters are private, so facets and sort state change only through absorb.
         */
        private set
    var sortOptions by mutableStateOf<List<SortOptionDto>>(emptyList())
        private set
    var appliedSort by mutableStateOf<ListSortDto?>(null)
        private set
    /** Résumé optionnel fourni avec la meta ; null tant que pas reçu. */
    var summary by mutableStateOf<Map<String, Any?>?>(null)
        private set
    var received by mutableStateOf(false)
        private set
    /** Encodage des facettes dans les paramètres, transmis à [ListQuery.toParams]. */
    var arrayFacets by mutableStateOf(false)

    /** Le backend pilote les filtres (selon les facettes reçues). */
    val serverDriven: Boolean get() = useServerFacets(facets)

    /** Le fallback codé en dur est autorisé (meta reçue mais non pilotante). */
    val showFallback: Boolean get() = received && !serverDriven

    /**
     * Facets not listed in singleSelect default to multi-select.
     */
    fun isMulti(facet: String): Boolean = facet !in singleSelect

    /** Absorbe la meta de liste (facettes, options de tri, tri appliqué + summary optionnel). */
    fun absorb(
        facets: Map<String, List<FacetDto>>?,
        sortOptions: List<SortOptionDto>?,
        meta: ListMetaDto?,
        summary: Map<String, Any?>? = null,
    ) {
        this.facets = facets
        // A null sort-option list becomes empty, so readers never need a null check.
        this.sortOptions = sortOptions ?: emptyList()
        appliedSort = meta?.sort
        this.summary = summary
        // This is set even when facets is null, so meta without facets makes showFallback true.
        received = true
    }

    /** Paramètres de requête : filtres/tri/recherche si le backend pilote, sinon `sort`/`dir` seuls. */
    fun params(): Map<String, String> =
        if (serverDriven) query.toParams(arrayFacets) else sortParamsOnly()

    /**
     * Filters and search are dropped here; only the sort and dir keys are kept.
     */
    private fun sortParamsOnly(): Map<String, String> =
        query.toParams().filterKeys { it == "sort" || it == "dir" }

    /** Bascule une valeur (multi ou unique selon la facette). */
    fun toggle(facet: String, key: String) {
        query = query.toggle(facet, key, multi = isMulti(facet))
    }
}
