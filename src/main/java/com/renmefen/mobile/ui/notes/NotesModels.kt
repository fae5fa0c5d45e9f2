/*
 * Note constants: a default colour, a hex palette, and tab keys paired with French labels.
 */
package com.renmefen.mobile.ui.notes

/**
 * Matches the first entry of NOTE_COLORS.
 */
const val NOTE_DEFAULT_COLOR = "#fff9c4"

val NOTE_COLORS = listOf(
    "#fff9c4", "#f8bbd0", "#c8e6c9", "#bbdefb", "#e1bee7", "#ffe0b2",
)

val NOTE_TABS = listOf(
    "mine" to "Mes notes",
    "shared" to "Partagées",
    "pinned" to "Épinglées",
    "archived" to "Archivées",
)
