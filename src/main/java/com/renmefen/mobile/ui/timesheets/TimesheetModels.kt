package com.renmefen.mobile.ui.timesheets

// === Présence ===

/** Intervalle de présence → « 09:00 → 12:30 » / « 09:00 → en cours ». */
fun presenceRange(arrivedAt: String, leftAt: String?): String = "$arrivedAt → ${leftAt ?: "en cours"}"

/** Libellé de la source de mobilité (sinon « téléphone/véhicule » par défaut). */
fun presenceSourceLabel(source: String?): String = when {
    source == null -> "téléphone/véhicule"
    // The combined case must stay before the single checks, or a source holding both would be
    // labelled as vehicle only. Matching is by case-sensitive substring.
    source.contains("vehicle") && (source.contains("mobile") || source.contains("phone")) -> "téléphone + véhicule"
    source.contains("vehicle") -> "véhicule"
    source.contains("mobile") || source.contains("phone") -> "téléphone"
    else -> "téléphone/véhicule"
}

// === Review ===

/**
 * Message de confirmation d'un refus / approbation par le serveur. Toujours
 * préfixé de « Semaine approuvée » / « Semaine refusée » ; n'ajoute le nombre de
 * lignes que si le serveur a effectivement impacté des lignes d'au moins un type
 * (`affaire_entries_updated` / `project_entries_updated` > 0), jointes par « et ».
 */
fun reviewMessage(approved: Boolean, r: TsReviewResult?): String {
    val base = if (approved) "Semaine approuvée" else "Semaine refusée"
    val verb = if (approved) "approuvée(s)" else "refusée(s)"
    val parts = listOfNotNull(
        r?.affaireEntriesUpdated?.takeIf { it > 0 }?.let { "$it ligne(s) d'heures d'affaire" },
        r?.projectEntriesUpdated?.takeIf { it > 0 }?.let { "$it ligne(s) d'heures de projet" },
    )
    // A null result or zero counts give the bare prefix.
    if (parts.isEmpty()) return base
    return base + " · " + parts.joinToString(" et ") + " $verb"
}

fun fmtHours(h: Double): String {
    val total = Math.round(h * 60)
    val hrs = (total / 60).toInt()
    // Minutes are rounded from the total, so 7.25 gives "7 h 15" and 8.0 gives "8 h".
    val min = (total % 60).toInt()
    return if (min == 0) "$hrs h" else "%d h %02d".format(hrs, min)
}
