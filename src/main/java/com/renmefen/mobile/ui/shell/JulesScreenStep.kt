package com.renmefen.mobile.ui.shell

/**
 * Une étape de ce que l'avatar a fait sur l'écran exposé, avec le chemin
 * concret (`ref` d'écran, clef d'action, champs, onglet) pour le refaire
 * soi-même à la main.
 *
 * Toute action de contenu est un [Run], nommé par sa clef de vocabulaire.
 */
sealed class JulesScreenStep {
    /**
     * Une action de vocabulaire effectuée. [key] nomme l'action, [label] la
     * décrit en clair.
     */
    data class Run(
        val key: String,
        val label: String,
        val ref: String,
        val presents: Boolean,
    ) : JulesScreenStep()
    /**
     * Fill, Tab, Confirm and Unavailable never trigger an action on the spot; only Run does, as
     * triggersActionNow shows.
     */
    data class Fill(val fields: List<JulesFillField>, val ref: String, val presents: Boolean) : JulesScreenStep()
    data class Tab(val tab: String, val ref: String) : JulesScreenStep()
    /**
     * Confirm holds the pending action rather than running it.
     */
    data class Confirm(val pending: JulesScreenPending) : JulesScreenStep()
    data class Unavailable(val message: String) : JulesScreenStep()

    /** Seules les [Run] déclenchent une action sur-le-champ. */
    val triggersActionNow: Boolean get() = this is Run
}
