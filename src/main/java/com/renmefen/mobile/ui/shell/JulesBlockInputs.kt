package com.renmefen.mobile.ui.shell

/** États UI relevés pour choisir l'état du bloc Jules. */
data class JulesBlockInputs(
    val unavailable: Boolean = false,
    val listening: Boolean = false,
    val streaming: Boolean = false,
    val hasText: Boolean = false,
    val pendingConfirm: Boolean = false,
    val doneRecently: Boolean = false,
)
