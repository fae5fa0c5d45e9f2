package com.renmefen.mobile.ui.timesheets

/**
 * Pure, Android-free logic for the paid-absence indicator.
 */
object PaidAbsenceLogic {
    /** Neutral badge label. */
    const val BADGE = "Paie"

    /** Clean the raw labels: trim, drop blanks, de-dupe (stable order). */
    fun labels(raw: List<String>?): List<String> =
        raw.orEmpty().map { it.trim() }.filter { it.isNotEmpty() }.distinct()
}
