package com.renmefen.mobile.ui.shell

/**
 * Décision issue de l'interprétation vocale d'une demande de confirmation.
 * Seuls [Confirm] et [Cancel] portent une cible ; les autres cas n'entraînent
 * aucune action.
 */
sealed class JulesConfirmDecision {
    /** OUI clair : la cible est confirmée. */
    data class Confirm(val target: JulesVoiceTarget) : JulesConfirmDecision()

    /** NON clair : la cible est annulée. */
    data class Cancel(val target: JulesVoiceTarget) : JulesConfirmDecision()

    /** Confiance trop faible pour agir. */
    data object LowConfidence : JulesConfirmDecision()

    /** Aucune confirmation n'est armée. */
    data object NotArmed : JulesConfirmDecision()

    /** La demande visée n'est plus d'actualité. */
    data object Stale : JulesConfirmDecision()

    /** Le texte dicté ne correspond à aucune commande. */
    data object NotACommand : JulesConfirmDecision()

    /** La confirmation doit passer par le bouton. */
    data object ButtonRequired : JulesConfirmDecision()
}
