package com.renmefen.mobile.ui.shell

import java.util.concurrent.CancellationException

object JulesCustomerMatch {

    /**
     * Les termes successifs envoyés à la recherche, le plus précis d'abord : le nom exact, puis
     * ses deux mots significatifs les plus longs. Vide si la fiche n'a pas de nom exploitable.
     */
    fun searchTerms(ref: JulesCustomerRef): List<String> {
        val raw = ref.name?.trim() ?: return emptyList()
        if (raw.length < 2) return emptyList()
        val out = mutableListOf(raw)
        // The sort is stable, so equal lengths keep their order: "Jean-Pierre Dupont" gives
        // Pierre, Dupont, Jean. Words under 3 letters are dropped.
        val words = raw.split(' ', '-', '\'', ',').filter { it.length >= 3 }.sortedByDescending { it.length }
        // Extra terms are added only when at least two words qualify. A word equal to the full
        // name is skipped.
        if (words.size > 1) for (w in words.take(2)) if (w !in out) out.add(w)
        return out
    }

    /**
     * Le tri pur, sans réseau. L'identifiant, puis l'uuid, décident seuls ; à défaut, seul vaut
     * le client dont le nom réconcilie exactement les mots du nom demandé.
     *
     * [byWord] : vrai pour les termes de secours de [run] (mot à mot), jamais pour le nom entier.
     * Un terme mot à mot qu'aucun nom ne réconcilie ne retient rien.
     */
    fun resolve(
        ref: JulesCustomerRef,
        hits: List<JulesCustomerCandidate>,
        byWord: Boolean = false,
    ): JulesCustomerResolution {
        val id = ref.id
        // A given id decides alone: a miss is NotFound, and uuid and name are not tried.
        if (id != null) {
            val exact = hits.firstOrNull { it.id == id }
            return if (exact != null) JulesCustomerResolution.Matched(exact) else JulesCustomerResolution.NotFound
        }
        ref.uuid?.let { uuid ->
            val exact = hits.firstOrNull { it.uuid?.lowercase() == uuid.lowercase() }
            return exact?.let { JulesCustomerResolution.Matched(it) } ?: JulesCustomerResolution.NotFound
        }
        val name = ref.name ?: return JulesCustomerResolution.NotFound
        val target = wordSet(name)
        // Sorted word lists, so word order is ignored but repeated words count.
        val exact = hits.filter { wordSet(it.name ?: "") == target }
        return when {
            exact.size == 1 -> JulesCustomerResolution.Matched(exact[0])
            exact.size > 1 -> JulesCustomerResolution.Ambiguous(exact.size)
            // Word terms never fall back on a lone hit whose name differs.
            byWord -> JulesCustomerResolution.NotFound
            // For the full name, a single hit is accepted even if its words differ.
            hits.size == 1 -> JulesCustomerResolution.Matched(hits[0])
            hits.isEmpty() -> JulesCustomerResolution.NotFound
            else -> JulesCustomerResolution.Ambiguous(hits.size)
        }
    }

    /** Les mots repliés d'un nom, triés : l'ordre des mots ne compte pas. */
    private fun wordSet(s: String): List<String> =
        JulesCreatePrefill.fold(s).split(' ', '-', ',').filter { it.isNotEmpty() }.sorted()

    /**
     * Cherche terme par terme et s'arrête à la première résolution autre que
     * [JulesCustomerResolution.NotFound].
     */
    suspend fun run(
        ref: JulesCustomerRef,
        search: suspend (String) -> List<JulesCustomerCandidate>,
    ): JulesCustomerResolution {
        for ((i, term) in searchTerms(ref).withIndex()) {
            val hits = try {
                search(term)
            } catch (c: CancellationException) {
                // Cancellation must propagate; only ordinary failures skip to the next term.
                throw c
            } catch (e: Exception) {
                continue // un terme en erreur n'empêche pas le suivant
            }
            // Index 0 is the full name; later terms are single words.
            val resolved = resolve(ref, hits, byWord = i > 0)
            // Ambiguous also stops the search, so a later word cannot override it.
            if (resolved != JulesCustomerResolution.NotFound) return resolved
        }
        return JulesCustomerResolution.NotFound
    }

    /** Le message qui explique à l'utilisateur ce qu'est devenu le client proposé. */
    fun note(r: JulesCustomerResolution, ref: JulesCustomerRef): String = when (r) {
        is JulesCustomerResolution.Matched ->
            "Client report\u00e9 dans le formulaire : ${r.candidate.name ?: ref.shown}."
        is JulesCustomerResolution.Ambiguous ->
            "Client \u00ab ${ref.shown} \u00bb : ${r.count} clients correspondent \u2014 champ laiss\u00e9 vide, choisissez-le dans le formulaire."
        JulesCustomerResolution.NotFound ->
            if (ref.name == null) {
                "Client ${ref.shown} propos\u00e9 par Jules sans nom : impossible de le v\u00e9rifier \u2014 champ laiss\u00e9 vide, choisissez-le dans le formulaire."
            } else {
                "Client \u00ab ${ref.shown} \u00bb introuvable \u2014 champ laiss\u00e9 vide, choisissez-le dans le formulaire (aucun client n'est cr\u00e9\u00e9)."
            }
    }
}
