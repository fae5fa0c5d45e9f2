package com.renmefen.mobile.ui.affaires

/**
 * Cible d'insertion contextuelle : la ligne cliquée dans la feuille est la CIBLE :
 * - `section` → le nouveau bloc naît **dedans** ;
 * - autre ligne → le nouveau bloc naît **dessous** (frère).
 * Tronc (`null`) = fin du devis du lot.
 *
 * Le freeze est strict : une ligne figée, ou toute ligne d'un lot figé, n'est pas une cible.
 */
object ChiffrageTarget {

    /** Index des lignes par id, pour remonter les `section_id`. */
    fun byId(lines: List<ChiffrageLine>): Map<Long, ChiffrageLine> =
        lines.associateBy { it.id }

    /** Profondeur (0 = racine) — borne défensive contre un cycle de `section_id`. */
    fun depth(line: ChiffrageLine, byId: Map<Long, ChiffrageLine>): Int {
        var d = 0
        var p = line.sectionId
        while (p != null && d < MAX_DEPTH) {
            // A parent id missing from `byId` still counts as one level.
            d++
            p = byId[p]?.sectionId
        }
        return d
    }

    /** Vrai si la section `sectionId` est un ascendant de `line`. */
    fun isInside(line: ChiffrageLine, sectionId: Long, byId: Map<Long, ChiffrageLine>): Boolean {
        var p = line.sectionId
        var g = 0
        while (p != null && g < MAX_DEPTH) {
            if (p == sectionId) return true
            p = byId[p]?.sectionId
            g++
        }
        return false
    }

    /**
     * Dernière ligne du sous-arbre d'une section : la suite contiguë qui lui appartient dans
     * l'ordre du lot. Si la section n'a pas de descendants, renvoie la section.
     */
    fun lastInSubtree(section: ChiffrageLine, lines: List<ChiffrageLine>): ChiffrageLine {
        val byId = byId(lines)
        val i = lines.indexOfFirst { it.id == section.id }
        if (i < 0) return section
        var last = section
        for (j in (i + 1) until lines.size) {
            // Stops at the first row outside the section, so the subtree must be contiguous in lot
            // order.
            if (isInside(lines[j], section.id, byId)) last = lines[j] else break
        }
        return last
    }

    /**
     * Mode plié : les sections repliées masquent TOUT leur sous-arbre. Une
     * ligne est cachée si l'un de ses ascendants est dans [collapsed]. Sans repli, renvoie
     * la liste telle quelle.
     */
    fun visible(lines: List<ChiffrageLine>, collapsed: Set<Long>): List<ChiffrageLine> {
        // With nothing collapsed, the same list instance is returned.
        if (collapsed.isEmpty()) return lines
        val byId = byId(lines)
        return lines.filter { line ->
            var p = line.sectionId
            var hidden = false
            var g = 0
            while (p != null && g < MAX_DEPTH) {
                // Any collapsed ancestor hides the line, not just its direct parent. The collapsed
                // section itself stays visible.
                if (p in collapsed) {
                    hidden = true
                    break
                }
                p = byId[p]?.sectionId
                g++
            }
            !hidden
        }
    }

    /** Les ids des sections ASCENDANTES (parents) d'une ligne — à déplier pour la révéler. */
    fun ancestors(line: ChiffrageLine, byId: Map<Long, ChiffrageLine>): Set<Long> {
        // Insertion order is kept, from the nearest parent outward.
        val out = LinkedHashSet<Long>()
        var p = line.sectionId
        var g = 0
        while (p != null && g < MAX_DEPTH) {
            out.add(p)
            p = byId[p]?.sectionId
            g++
        }
        return out
    }

    /** Une section est « conteneur » : une ligne cliquée dedans est cible intérieure. */
    fun isContainer(line: ChiffrageLine): Boolean = line.type == "section"

    /**
     * Plan d'appel pour la cible [active] (ou aucune = tronc du lot). [fallbackGroup] ne sert
     * qu'au tronc.
     */
    fun plan(active: ChiffrageLine?, fallbackGroup: Int?): ChiffrageInsertPlan = when {
        // Tronc : en queue du lot.
        active == null -> ChiffrageInsertPlan(groupIndex = fallbackGroup)
        isContainer(active) -> ChiffrageInsertPlan(sectionId = active.id)
        else -> ChiffrageInsertPlan(afterLineId = active.id)
    }

    /** Vrai si `line` est ciblable (strict freeze : jamais dans un lot figé, jamais une ligne figée). */
    fun canTarget(line: ChiffrageLine, groupFrozen: Boolean): Boolean =
        !groupFrozen && !line.isFrozen

    private fun name(l: ChiffrageLine): String =
        buildString {
            l.dpgfCode?.takeIf { it.isNotBlank() }?.let { append(it).append(" ") }
            append(l.designation?.takeIf { it.isNotBlank() } ?: "(sans libellé)")
        }.take(30)

    /** Libellé d'une cible ([active] nulle = tronc). */
    fun label(active: ChiffrageLine?): String = when {
        active == null -> "fin du devis"
        isContainer(active) -> "dans « ${name(active)} »"
        else -> "sous « ${name(active)} »"
    }

    /** Galon « Ajout : … » affiché en tête de feuille. */
    fun headline(active: ChiffrageLine?): String = "Ajout : ${label(active)}"

    /**
     * Id de la ligne créée par l'insertion : la dernière ligne de `after` absente de `before`.
     */
    fun newLineId(before: List<ChiffrageLine>, after: List<ChiffrageLine>): Long? {
        val known = before.map { it.id }.toSet()
        // If several ids are new, the last one in `after` wins. Returns null when nothing new
        // appears.
        return after.lastOrNull { it.id !in known }?.id
    }

    /**
     * Points d'insertion autour de la cible active (Between) + la fin du devis du lot :
     * au début d'un conteneur (intérieur), après chaque ligne (frère), après chaque
     * sous-arbre quand on remonte (cible haute). [shown] = les lignes VISIBLES (plié).
     */
    fun slots(
        group: Int,
        lines: List<ChiffrageLine>,
        shown: List<ChiffrageLine>,
        groupFrozen: Boolean,
    ): List<ChiffrageSlot> {
        // A frozen lot offers no slots at all, not even the tail.
        if (groupFrozen) return emptyList()
        val all = byId(lines)
        val out = ArrayList<ChiffrageSlot>()
        shown.forEachIndexed { i, l ->
            if (l.isFrozen) return@forEachIndexed // ligne figée : aucun emplacement
            val d = depth(l, all)
            if (l.type == "section") {
                out += ChiffrageSlot(
                    "in-${l.id}", l.id, d + 1,
                    "Début de « ${name(l)} »",
                    ChiffrageInsertPlan(afterLineId = l.id),
                )
            }
            if (l.type != "section") {
                out += ChiffrageSlot(
                    "after-${l.id}", l.id, d, "Insérer ici",
                    ChiffrageInsertPlan(afterLineId = l.id),
                )
            }
            // A section whose subtree continues in the shown rows leaves the climb to its descendants.
            if (l.type != "section" || shown.getOrNull(i + 1)?.let { isInside(it, l.id, all) } != true) {
                // Remonter l'arbre : un emplacement de fin pour chaque section qui se referme ici.
                val next = shown.getOrNull(i + 1)
                var p = l.sectionId
                var g = 0
                while (p != null && g < MAX_DEPTH) {
                    // A parent id missing from the lot ends the climb.
                    val sec = all[p] ?: break
                    // A section closes here when the next shown row is not inside it. The first
                    // section that stays open stops the climb, because every outer section stays
                    // open too.
                    val closes = next == null || !isInside(next, sec.id, all)
                    if (!closes) break
                    // For a non-section row, the direct parent is skipped because the "after" slot
                    // already inserts inside it. A frozen section gets no end slot, but the climb
                    // continues past it.
                    if ((p != l.sectionId || l.type == "section") && !sec.isFrozen) {
                        out += ChiffrageSlot(
                            "end-${sec.id}", l.id, depth(sec, all) + 1,
                            "Fin de « ${name(sec)} »",
                            ChiffrageInsertPlan(sectionId = sec.id),
                        )
                    }
                    p = sec.sectionId
                    g++
                }
            }
        }
        // Tronc : en queue du lot actif.
        out += ChiffrageSlot(
            "tail-$group", null, 0, "Fin du devis",
            ChiffrageInsertPlan(groupIndex = group),
        )
        return out
    }

    /**
     * This bounds every ancestor walk, so a `section_id` cycle still ends. In that case depth()
     * returns 60.
     */
    private const val MAX_DEPTH = 60
}
