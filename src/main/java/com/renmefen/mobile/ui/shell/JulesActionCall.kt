package com.renmefen.mobile.ui.shell

/**
 * Ligne d'action de Jules.
 * [confirmedByJules] = true si l'action est confirmée.
 */
data class JulesActionCall(
    val key: String,
    val confirmedByJules: Boolean,
)
