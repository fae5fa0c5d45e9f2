package com.renmefen.mobile.ui.affaires

import com.renmefen.mobile.ui.components.CanRule
import com.renmefen.mobile.ui.components.KrmDisplay

/**
 * Onglet créable : `gate` doit être vrai et la règle Can « create » de l'onglet
 * doit l'autoriser (`fallback` si la règle est absente).
 */
fun affaireTabCreate(
    tabCan: Map<String, Boolean>,
    gate: Boolean = true,
    fallback: Boolean,
): Boolean = gate && CanRule.resolve(tabCan, "create", fallback)

/** Libellé métier d'un statut matériau — "—" si absent ou vide, la valeur brute si inconnue. */
fun materialStatusLabel(s: String?): String? = when (s) {
    "pending" -> "À valider"
    "validated" -> "Validé"
    "rejected" -> "Refusé"
    "" -> "—"
    // An empty status shows the same dash as a missing one, so a blank value never renders as
    // empty text.
    null -> "—"
    else -> s
}

/** Libellé métier d'une sévérité de réserve — "—" si absente, la valeur brute si inconnue. */
fun reserveSeverityLabel(s: String?): String? = when (s) {
    "minor" -> "Mineure"
    "major" -> "Majeure"
    "blocking" -> "Bloquante"
    // Only null maps to the dash here; an empty severity falls through to else and comes back as
    // an empty string.
    null -> "—"
    else -> s
}

/** Sévérités de réserve (clé, libellé). */
val RESERVE_SEVERITIES: List<Pair<String, String>> = listOf(
    "minor" to "Mineure", "major" to "Majeure", "blocking" to "Bloquante")

/** Rôles de membre proposables, triés member → manager → viewer. */
val MEMBER_ROLES: List<Pair<String, String>>
    get() = KrmDisplay.memberRoleOptions()
        .sortedBy { listOf("member", "manager", "viewer").indexOf(it.first) }
