package com.renmefen.mobile.data

object NotifLevelKey {
    const val CRITICAL = "critical"
    const val IMPORTANT = "important"
    const val NORMAL = "normal"
    const val DISCREET = "discreet"

    /** Ordre d'affichage : le plus urgent d'abord. */
    val ORDER = listOf(CRITICAL, IMPORTANT, NORMAL, DISCREET)

    /**
     * Exact, case-sensitive match, so callers trim and lowercase first. Null is never known.
     */
    fun isKnown(key: String?): Boolean = key != null && key in ORDER

    /** Poids pour comparer la sévérité (critique > important > normal > discret). */
    fun severity(key: String?): Int = when (key) {
        // Unknown keys get -1, below discreet.
        CRITICAL -> 3
        IMPORTANT -> 2
        NORMAL -> 1
        DISCREET -> 0
        else -> -1
    }
}
