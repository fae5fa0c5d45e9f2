package com.renmefen.mobile.ui.shell

/**
 * Mappe un chemin `/admin/...` sur le catalogue SERVI par le backend
 * (`[{screen, path, label, params}]`). Le `path` servi est réduit à ses
 * segments ; les segments `{param}` capturent la valeur correspondante.
 */
object KrmServedScreens {

    /** Catalogue servi. */
    @Volatile
    var entries: List<JulesScreenEntryDto> = emptyList()

    /**
     * Première route servie matchant les segments (ids capturés dans les
     * paramètres). Les `params` déclarés absents du path sont lus dans la
     * query. → `(screen, params)` ou null.
     */
    fun match(
        segments: List<String>,
        query: Map<String, String>,
        list: List<JulesScreenEntryDto> = entries,
    ): Pair<String, Map<String, String>>? {
        for (e in list) {
            val pat = e.path.trim().trim(*charArrayOf()).split(*charArrayOf()).filter { it.isNotEmpty() }
            // seuls les chemins servis sous /admin sont comparés, préfixe retiré
            if (pat.isEmpty() || pat[0] != "admin") continue
            val p = pat.drop(1)
            if (p.size != segments.size) continue
            val params = mutableMapOf<String, String>()
            var ok = true
            for (i in p.indices) {
                val m = Regex("").find(p[i])
                if (m != null) params[m.groupValues[1]] = segments[i]
                else if (p[i] != segments[i]) { ok = false; break }
            }
            if (!ok || e.screen.isBlank()) continue
            // Params déclarés hors-path : repris de la query s'ils sont renseignés.
            e.params?.forEach { name ->
                if (name !in params) query[name]?.takeIf { it.isNotBlank() }?.let { params[name] = it }
            }
            return e.screen to params
        }
        return null
    }
}
