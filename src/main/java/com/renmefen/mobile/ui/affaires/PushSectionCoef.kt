package com.renmefen.mobile.ui.affaires

/** Pousse le coefficient d'une section (nature) sur l'affaire. Renvoie null sans dépôt. */
internal suspend fun pushSectionCoef(
    repo: AffaireRepository?,
    uuid: String,
    section: CoefSection,
    value: Double,
): CoefApplied? = repo?.pushCoef(uuid, section.nature, value)
