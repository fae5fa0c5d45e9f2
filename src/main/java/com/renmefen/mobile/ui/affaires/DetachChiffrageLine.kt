package com.renmefen.mobile.ui.affaires

/** Détache une ligne de chiffrage de son code actuel (action « detach »). */
suspend fun AffaireRepository.detachChiffrageLine(
    affaireUuid: String, line: ChiffrageLine, currentCode: String,
): AffaireChiffrage = chiffrageLineCode(affaireUuid, line.id, "detach", currentCode)
