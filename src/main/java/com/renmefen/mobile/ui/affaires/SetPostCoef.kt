package com.renmefen.mobile.ui.affaires

/**
 * Sauvegarde un coefficient sur un niveau intermédiaire (type de cible,
 * « family » par défaut). Renvoie null sans dépôt.
 */
internal suspend fun setPostCoef(
    repo: AffaireRepository?,
    uuid: String,
    target: CoefEditTarget.Post,
    value: Double,
): CoefApplied? = repo?.setCoef(
    uuid = uuid,
    targetType = target.post.targetType ?: "family",
    targetId = target.post.targetId,
    nature = null,
    coef = value,
)
