package com.renmefen.mobile.ui.shell

/**
 * Politique pure de la CONFIRMATION VOCALE d'une action Jules :
 *
 *  - [forbidden] : une action dont le nom évoque un envoi, une
 *    suppression, un paiement ou une validation n'est JAMAIS
 *    confirmable à la voix, pas plus que celles listées dans la
 *    configuration.
 *  - [offerOf] construit la proposition armable à partir du dernier
 *    message de la discussion.
 *  - [decide] transforme LE transcrit + LA proposition + l'état
 *    d'armement en décision.
 *
 * Aucune I/O.
 */
object JulesVoiceConfirmGuard {
    /** Mots qui, présents dans le nom d'une action, interdisent toute
     *  confirmation vocale, quoi qu'en dise le serveur. */
    private val FORBIDDEN_WORDS = setOf(
        "send", "mail", "email", "mails", "emails",
        "delete", "destroy", "remove", "purge", "trash",
        "pay", "payment", "payments", "refund",
        "validate", "validation", "finalize", "transfer",
    )

    /** Seuil de confiance en dessous duquel une confirmation est
     *  refusée (une confiance négative est ignorée). */
    const val MIN_CONFIDENCE = 0.5f

    fun forbidden(action: String?, config: JulesVoiceConfig): Boolean {
        val a = action?.trim()?.lowercase().orEmpty()
        // A null, empty or blank action is never armable.
        if (a.isEmpty()) return true // action inconnue = jamais armable
        // Config entries are lowercased here but not trimmed.
        if (config.confirmForbidden.any { it.lowercase() == a }) return true
        // Matching is per whole token: "email.send" splits into "email" and "send" and is
        // forbidden, while "resend" is one token and is not.
        return a.split('_', '-', '.', ' ').any { it in FORBIDDEN_WORDS }
    }

    /** L'offre est-elle armable ? */
    fun allowed(offer: JulesConfirmOffer, config: JulesVoiceConfig): Boolean =
        config.enabled &&
            config.confirmEnabled &&
            offer.voiceConfirmable &&
            !offer.risky &&
            !forbidden(offer.action, config) &&
            config.confirmPhrases.isNotEmpty()

    private fun matches(text: String?, phrases: List<String>): Boolean {
        val n = JulesTalkLogic.normalize(text.orEmpty())
        // A transcript that normalizes to empty never matches, even against a phrase that also
        // normalizes to empty.
        return n.isNotEmpty() && phrases.any { JulesTalkLogic.normalize(it) == n }
    }

    /**
     * Décision pure. [current] est la cible actuellement armée,
     * [armedAt] l'instant d'armement, [offer] la proposition actuelle
     * du dernier message (ou null). Sans proposition, ou si la phrase
     * n'est ni une confirmation ni une annulation, on obtient
     * [JulesConfirmDecision.NotACommand].
     */
    fun decide(
        u: JulesUtterance,
        offer: JulesConfirmOffer?,
        current: JulesVoiceTarget?,
        armedAt: Long?,
        config: JulesVoiceConfig,
    ): JulesConfirmDecision {
        val cancel = matches(u.text, config.cancelPhrases)
        // Cancel wins when a phrase sits in both lists, so an ambiguous phrase never executes.
        val confirm = !cancel && matches(u.text, config.confirmPhrases)
        if (!cancel && !confirm) return JulesConfirmDecision.NotACommand
        if (offer == null) return JulesConfirmDecision.NotACommand // aucune proposition visible
        // La proposition visible n'est confirmable QUE si elle EST la cible armée.
        if (current == null || current != offer.target) return JulesConfirmDecision.Stale
        // ANNULER n'exécute jamais et ne dépend d'aucun flag confirmable.
        if (cancel) return JulesConfirmDecision.Cancel(current)
        // CONFIRMER exige une offre autorisée par [allowed].
        if (!allowed(offer, config)) return JulesConfirmDecision.ButtonRequired
        // La phrase doit avoir commencé après l'armement.
        if (armedAt == null || u.startedAt < armedAt) return JulesConfirmDecision.NotArmed
        val conf = u.confidence
        // Null or negative confidence counts as unknown and is accepted; 0.49 gives LowConfidence,
        // 0.5 confirms.
        if (conf != null && conf >= 0f && conf < MIN_CONFIDENCE) return JulesConfirmDecision.LowConfidence
        return JulesConfirmDecision.Confirm(current)
    }

    /**
     * Construit l'offre pour l'action ciblée du dernier message.
     * Les réglages du message (voice_confirmable, speech_confirm) ne
     * servent de repli que s'il n'y a qu'une seule action en attente
     * avec un jeton. Une action liée à un écran n'est jamais
     * confirmable à la voix ; elle est risquée dès qu'un de ses
     * éléments porte un avertissement ou un problème.
     */
    fun offerOf(messages: List<AssistantMessage>, now: Long = System.currentTimeMillis()): JulesConfirmOffer? {
        val target = JulesVoiceLogic.voiceTarget(messages, now) ?: return null
        val message = messages.lastOrNull() ?: return null
        val action = message.actions.getOrNull(target.index) ?: return null
        // Counts pending actions carrying a non-blank token; "single" gates every message-level
        // fallback below.
        val single = message.actions.count {
            it.status == JulesActionStatus.PENDING && !it.dto.token.isNullOrBlank()
        } == 1
        val voiceOk = if (action.screen == null) {
            // The action's own flag wins; the message flag is used only when exactly one pending
            // action has a token, otherwise false.
            action.dto.voiceConfirmable ?: (if (single) message.voiceConfirmable else null) ?: false
        } else {
            false
        }
        return JulesConfirmOffer(
            target,
            action.dto.action,
            voiceOk,
            action.dto.items.orEmpty().any {
                // Null items mean not risky.
                !it.warning.isNullOrBlank() || !it.problem.isNullOrBlank()
            },
            action.dto.speechConfirm?.takeIf { it.isNotBlank() }
                ?: if (single) message.speechConfirm else null,
        )
    }
}
