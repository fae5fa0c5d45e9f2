package com.renmefen.mobile.ui.affaires

import java.time.LocalDate

/** Un élément avec ses dates de début et de fin. */
private data class PlanRow(
    val item: AffaireItem,
    val start: LocalDate,
    val end: LocalDate,
)
