package com.renmefen.mobile.ui.shell

/**
 * Référence client proposée par Jules : identifiant, uuid ou nom, rattachée à un vrai client
 * par [JulesCustomerMatch].
 */
data class JulesCustomerRef(
    val id: Long? = null,
    val uuid: String? = null,
    val name: String? = null,
) {
    /** Ce qu'on affiche de la référence : le nom d'abord, sinon le numéro, sinon l'uuid. */
    val shown: String get() = name ?: id?.let { "n° $it" } ?: uuid ?: "?"

    /** Aucune piste de référence n'accompagne la fiche. */
    val isEmpty: Boolean get() = id == null && uuid == null && name == null
}
