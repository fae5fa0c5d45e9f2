package com.renmefen.mobile.ui.affaires

/** Sauvegarde le coefficient d'une section (nature) sur l'affaire. */
internal suspend fun setNatureCoef(
    repo: AffaireRepository?,
    uuid: String,
    target: CoefEditTarget.Nature,
    value: Double,
): CoefApplied? = repo?.setCoef(
    uuid = uuid,
    targetType = "nature",
    targetId = null,
    nature = target.section.nature,
    coef = value,
)
