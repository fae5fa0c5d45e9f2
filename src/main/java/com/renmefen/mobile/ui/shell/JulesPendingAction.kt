package com.renmefen.mobile.ui.shell

import java.util.TimeZone

/** Action proposée, non exécutée, en attente de confirmation (ou d'analyse). */
data class JulesPendingAction(
    val dto: AiServerActionDto,
    val receivedAt: Long = System.currentTimeMillis(),
    val status: JulesActionStatus = JulesActionStatus.PENDING,
    val result: String? = null,
    /** Récap structuré (create/update de fiche). */
    val screen: JulesScreenPending? = null,
    /** Destination pour une action `open_url`. */
    val openUrl: String? = null,
    /** Entrée de journal associée à l'action. */
    val journal: JulesJournalRefDto? = null,
    /** L'entrée a déjà été annulée après exécution. */
    val undone: Boolean = false,
) {
    /**
     * expiresIn is in seconds and is added to receivedAt in milliseconds; for example, 10_000 plus
     * 30 s gives 40_000. A null, zero or negative value means no expiry.
     */
    private val expiresAt: Long?
        get() = dto.expiresIn?.takeIf { it > 0 }?.let { receivedAt + it * 1000L }

    /**
     * This is false when there is no expiry, and true from the exact deadline millisecond onward.
     */
    fun isExpired(now: Long = System.currentTimeMillis()): Boolean =
        expiresAt?.let { now >= it } == true

    /** Peut être confirmée : en attente, avec un jeton, et pas encore expirée. */
    val canConfirm: Boolean
        get() = status == JulesActionStatus.PENDING && !dto.token.isNullOrBlank() && !isExpired()

    /** Libellé d'expiration dans le fuseau donné, ou null sans expiration. */
    fun expiryLabel(zone: TimeZone = TimeZone.getDefault()): String? =
        expiresAt?.let { julesExpiryLabel(it, zone) }
}
