/*
 * Lists the four task filter choices, each carrying the French label it shows.
 */
package com.renmefen.mobile.ui.projects

enum class TaskFilter(val label: String) {
    OPEN("À faire"),
    MINE("Les miennes"),
    ALL("Toutes"),
    DONE("Terminées")
}
