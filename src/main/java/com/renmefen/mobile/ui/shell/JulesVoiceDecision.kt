package com.renmefen.mobile.ui.shell

/**
 * Verdict pur sur une phrase captée pendant l'écoute.
 */
sealed class JulesVoiceDecision {
    /** N'est pas une commande vocale. */
    data object Ignore : JulesVoiceDecision()

    /** Texte à envoyer. */
    data class Send(val text: String) : JulesVoiceDecision()

    /** Confirme l'action désignée par [target]. */
    data class Confirm(val target: JulesVoiceTarget) : JulesVoiceDecision()

    /** Annule la proposition désignée par [target], sans l'exécuter. */
    data class Cancel(val target: JulesVoiceTarget) : JulesVoiceDecision()

    /** Jules se tait, rien d'autre. */
    data object Stop : JulesVoiceDecision()

    /** La proposition visible a changé depuis l'armement. */
    data object Stale : JulesVoiceDecision()
}
