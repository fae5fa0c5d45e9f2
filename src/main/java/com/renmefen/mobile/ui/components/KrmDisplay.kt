package com.renmefen.mobile.ui.components

import com.renmefen.mobile.data.KrmEnums

/**
 * Formatage d'affichage centralise :
 *  - SLA : code backend (intervention_sla_status) -> libelle FR via [KrmEnums],
 *    avec un repli local, et une cle de couleur de sens;
 *  - horaires "HH:MM:SS" -> "HH:MM" ;
 *  - periodes "Du ... au ..." ;
 *  - role de membre d'affaire : libelle servi d'abord, puis meta, puis repli local.
 */
object KrmDisplay {

    // --- SLA -----------------------------------------------------------

    /** Domaine backend des statuts SLA d'intervention. */
    const val SLA_DOMAIN = "intervention_sla_status"

    /** Libelle FR d'un statut SLA, ou null si vide. */
    fun slaLabel(sla: String?): String? {
        if (sla.isNullOrBlank()) return null
        // Blank input gives null; any other input gives a non-null label, because the local
        // fallback returns unknown codes unchanged.
        return KrmEnums.label(SLA_DOMAIN, sla.trim()) ?: slaLocalLabel(sla)
    }

    private fun slaLocalLabel(sla: String): String? = when (sla.trim().lowercase()) {
        "ok" -> "Dans les délais"
        "warning" -> "À surveiller"
        "critical" -> "Critique"
        "breached" -> "Délai dépassé"
        "response_overdue" -> "Réponse en retard"
        "" -> null
        else -> sla
    }

    /** Cle de couleur de sens d'un statut SLA. */
    fun slaColorKey(sla: String?): String = when (sla?.trim()?.lowercase()) {
        "ok" -> "active"            // dans les delais
        "warning" -> "pending"      // proche de la limite
        "breached", "critical", "response_overdue" -> "overdue" // depasse/critique
        else -> "neutral"
    }

    // --- Horaires ------------------------------------------------------

    /** "HH:MM:SS" -> "HH:MM" ; null si vide. */
    fun clock(time: String?): String? {
        val t = time?.trim().orEmpty()
        if (t.isEmpty()) return null
        // Keeps only hours and minutes, e.g. "8:05:30" -> "8:05"; text that does not match the
        // pattern is returned trimmed but otherwise unchanged.
        return Regex("""^(\d{1,2}:\d{2})(:\d{2})?$""").matchEntire(t)?.groupValues?.get(1) ?: t
    }

    /** "08:00" + "12:00"/null -> "08:00–12:00" / "08:00" / null. */
    fun clockRange(start: String?, end: String?): String? {
        val parts = listOfNotNull(clock(start), clock(end))
        // A missing end gives just the start with no dash; when both are missing the empty join
        // becomes null.
        return parts.joinToString("–").ifEmpty { null }
    }

    /** Periode "Du ... au ... / Depuis ... / Jusqu'au ...". */
    fun periodLabel(start: String?, end: String?, empty: String = "—"): String = when {
        // Values are inserted as given; an empty string counts as present, and only null counts as
        // absent.
        start != null && end != null -> "Du $start au $end"
        start != null -> "Depuis le $start"
        end != null -> "Jusqu'au $end"
        else -> empty
    }

    // --- Roles de membre d'affaire ------------------------------------

    /**
     * Libelle du role d'un membre a afficher dans la liste Membres. Le libelle
     * servi a la priorite ; a defaut, repli meta puis repli local produit.
     */
    fun memberRoleLabel(role: String?, served: String? = null): String? {
        // 1) Libelle servi : utilise tel quel, sans appel meta.
        served?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        val raw = role?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // "owner" is resolved before the meta lookup, so no meta label for it is ever shown.
        if (raw == "owner") return "Propriétaire"
        // 2) Repli meta (domaine d'enum) si le libelle n'a pas ete fourni.
        KrmEnums.label("affaire_member_role", raw)?.let { return it }
        // 3) Repli local produit.
        MEMBER_ROLE_FALLBACK.firstOrNull { it.first == raw }?.second?.let { return it }
        // Unknown roles still get a label through pretty instead of null.
        return KrmEnums.pretty(raw)
    }

    /** Roles assignables a un membre d'affaire (valeur brute + libelle), repli local. */
    val MEMBER_ROLE_FALLBACK = listOf(
        "manager" to "Manager",
        "member" to "Membre",
        "viewer" to "Observateur",
    )

    /**
     * The fallback list has no "owner" entry.
     */
    fun memberRoleOptions(): List<Pair<String, String>> =
        KrmEnums.options("affaire_member_role", MEMBER_ROLE_FALLBACK)

    // --- Intervention --------------------------------------------------

    /**
     * Titre lisible d'une intervention : on n'affiche jamais un libelle de
     * repli purement technique ("Intervention #8" / "Intervention 7") si une
     * reference metier existe. Retourne `REF · Titre`, `REF`, le titre seul,
     * ou "Intervention" si rien de lisible.
     */
    fun interventionTitle(reference: String?, title: String?): String {
        val ref = reference?.trim()?.takeIf { it.isNotEmpty() }
        val rawTitle = title?.trim()?.takeIf { it.isNotEmpty() }
        // Un "titre" purement technique (libelle de repli sur la reference)
        // n'apporte rien : en presence de la reference, le titre disparait.
        val cleanTitle = when {
            rawTitle == null -> null
            // The match is exact and case-sensitive: ref "A12" with title "Intervention #A12"
            // gives just "A12".
            ref != null && (rawTitle == "Intervention #$ref" || rawTitle == "Intervention $ref") -> null
            ref == null -> rawTitle
            else -> rawTitle
        }
        return when {
            // Without a reference the title is shown alone, with no prefix.
            ref == null -> cleanTitle ?: "Intervention"
            cleanTitle == null -> ref
            else -> "$ref · $cleanTitle"
        }
    }
}
