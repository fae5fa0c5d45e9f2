package com.renmefen.mobile.ui.affaires

/** Rattache une ligne de chiffrage (action « reattach », sans code). */
suspend fun AffaireRepository.reattachChiffrageLine(
    affaireUuid: String, line: ChiffrageLine,
): AffaireChiffrage = chiffrageLineCode(affaireUuid, line.id, "reattach", null)
