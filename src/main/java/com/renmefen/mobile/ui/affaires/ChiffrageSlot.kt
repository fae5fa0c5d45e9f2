package com.renmefen.mobile.ui.affaires

/** Un emplacement d'insertion affiché dans le cockpit (Between). */
data class ChiffrageSlot(
    val key: String,
    val afterRowId: Long?, // ligne au-dessus (null = fin du devis)
    val depth: Int, // pour l'indentation
    val label: String,
    val plan: ChiffrageInsertPlan,
)
