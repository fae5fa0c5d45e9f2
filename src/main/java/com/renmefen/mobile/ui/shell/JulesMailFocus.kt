package com.renmefen.mobile.ui.shell

/** Mail sur lequel Jules est ouvert ; [screenContent] est le texte joint au contexte. */
data class JulesMailFocus(
    val id: Long?,
    val uuid: String,
    val subject: String?,
    val screenContent: String,
) {
    /** `Sur le mail : …` — la puce affichée en mode mail. */
    val chip: String get() = JulesMailLogic.chip(subject)
}
