package com.renmefen.mobile.ui.shell

/** Une action confirmée ou annulée explicitement depuis l'écoute. */
data class JulesVoiceTarget(
    val localId: Long,
    val index: Int,
    val token: String,
    val label: String,
)
