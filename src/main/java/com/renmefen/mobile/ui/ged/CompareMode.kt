package com.renmefen.mobile.ui.ged

/** Modes de comparaison disponibles. */
private enum class CompareMode(val label: String) {
    /**
     * Declaration order fixes each mode's ordinal and its place in entries.
     */
    Diff("Différence"), Swipe("Balayage"), Blink("Clignotement")
}
