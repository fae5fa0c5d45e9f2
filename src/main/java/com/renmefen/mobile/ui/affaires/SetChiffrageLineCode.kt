package com.renmefen.mobile.ui.affaires

/** Affecte un code à une ligne de chiffrage (action « set »). */
suspend fun AffaireRepository.setChiffrageLineCode(
    affaireUuid: String, line: ChiffrageLine, code: String,
): AffaireChiffrage = chiffrageLineCode(affaireUuid, line.id, "set", code)
