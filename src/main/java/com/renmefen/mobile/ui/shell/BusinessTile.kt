package com.renmefen.mobile.ui.shell

// Tuile de signal métier : libellé, valeur, détail facultatif et module
// métier associé ; [alert] la met en évidence.
data class BusinessTile(
    val id: String,
    val label: String,
    val value: String,
    val detail: String?,
    val module: String,
    val alert: Boolean = false,
)
