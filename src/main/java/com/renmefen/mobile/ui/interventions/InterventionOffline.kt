package com.renmefen.mobile.ui.interventions

import java.time.OffsetDateTime

/**
 * Mise en file d'attente hors-ligne des mutations de statut et de signature d'une intervention.
 */
object InterventionOffline {

    const val KIND_STATUS = "intervention_status"
    const val KIND_SIGNATURE = "intervention_signature"

    /** Version de statut locale, dérivée du statut. */
    fun statusVersion(status: String?): String = "s1-${status.orEmpty()}"

    /**
     * Version de base : dérivée du statut courant, seulement si le détail porte une version.
     */
    fun baseStatusVersion(d: InterventionDetail?): String? {
        if (d == null) return null
        // The base is rebuilt from the current status, not copied from the stored version. It is
        // null when the detail carries none.
        return if (d.statusVersion != null) statusVersion(d.status) else null
    }

    /** Corps de la mise à jour de statut. */
    fun statusBody(status: String): Map<String, Any> = mapOf("status" to status)

    /** Corps de la signature ; `signed_at` seulement s'il est connu. */
    fun signBody(png: String, name: String, function: String, signedAt: String?): Map<String, Any> = buildMap {
        put("signature", png)
        put("signatory_name", name)
        put("signatory_function", function)
        // When signed_at is unknown, the key is left out rather than sent as null.
        if (signedAt != null) put("signed_at", signedAt)
    }

    /** Horodatage ISO courant, à la seconde près. */
    fun nowIso(): String = OffsetDateTime.now().withNano(0).toString()

    /** Libellé lisible pour le journal de revue (action + référence si connue). */
    fun label(action: String, reference: String?, status: String? = null): String {
        // Any action other than start, complete or sign is labelled from the status instead.
        val what = when (action) {
            "start" -> "Démarrage de l'intervention"
            "complete" -> "Fin de l'intervention"
            "sign" -> "Signature de l'intervention"
            else -> "Statut « ${interventionStatusLabel(status)} » de l'intervention"
        }
        // A null or blank reference is dropped. For example, "start" with reference "X1" gives
        // "Démarrage de l'intervention X1".
        return listOfNotNull(what, reference?.takeIf { it.isNotBlank() }).joinToString(" ")
    }

    /**
     * Applique localement le statut mis en file, avec une version dérivée si le détail en porte une.
     */
    fun queuedStatus(d: InterventionDetail, status: String): InterventionDetail =
        d.copy(
            status = status,
            statusVersion = if (d.statusVersion != null) statusVersion(status) else null,
        )

    /** Affiche immédiatement la signature saisie, dans l'attente de la synchronisation. */
    fun queuedSignature(d: InterventionDetail, name: String, signedAt: String): InterventionDetail =
        d.copy(isSigned = true, signatoryName = name, signedAt = signedAt, signature = null)
}
