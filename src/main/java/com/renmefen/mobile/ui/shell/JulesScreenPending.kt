package com.renmefen.mobile.ui.shell

/** Une action d'écran proposée par Jules, en attente du « oui/non » de l'opérateur. Expire ; `ref` désigne l'écran. */
data class JulesScreenPending(
    val key: String,
    val label: String,
    /** L'écran pour lequel Jules l'a proposée. */
    val ref: String,
    /** Libellé d'écran affiché. */
    val title: String,
    val presents: Boolean,
    val expiresAt: Long
)
