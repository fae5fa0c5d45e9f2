package com.renmefen.mobile.ui.shell

/** Une étape de la session Jules : son identifiant, son libellé, et si elle est faite. */
data class JulesStep(
    val id: String,
    val label: String,
    val done: Boolean = false,
)
