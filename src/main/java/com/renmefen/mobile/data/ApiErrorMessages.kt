package com.renmefen.mobile.data

import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.PortUnreachableException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

/**
 * J'ai centralisé les messages affichés pour les erreurs réseau/HTTP.
 *
 * Je distingue les pannes de connexion du téléphone (pas de réseau, serveur injoignable ou trop lent)
 * des erreurs renvoyées par le serveur (identifiant client connu ou code HTTP).
 * Je retombe toujours sur un message générique lisible et jamais technique.
 */
object ApiErrorMessages {

    /**
     * J'ai défini le message lisible pour une panne réseau.
     */
    fun network(e: Throwable?): String = when (e) {
        is SocketTimeoutException, is InterruptedIOException -> SLOW            // lent
        is SSLException -> SECURE                                               // TLS
        is UnknownHostException, is ConnectException,
        is NoRouteToHostException, is PortUnreachableException -> NO_NETWORK     // pas de réseau
        // J'ai reclassé en « connexion interrompue » le cas où le serveur a coupé en cours de lecture.
        is IOException -> if (e.message.orEmpty().contains("end of stream", true) ||
            e.message.orEmpty().contains("reset", true)) INTERRUPTED else NO_NETWORK
        // Toute autre erreur non réseau est traitée comme une réponse illisible.
        else -> if (e == null) NO_NETWORK else BAD_RESPONSE
    }

    /**
     * J'ai fourni un message lisible pour une erreur métier signalée par un code structuré.
     *
     * Je n'utilise ce code que s'il est connu,
     * afin d'éviter d'embarquer un texte technique inconnu.
     * Je renvoie null s'il est absent ou inconnu.
     */
    fun forErrorCode(errorCode: String?): String? = errorCode?.let { byErrorCode[it] }

    /**
     * J'ai repéré les textes serveur techniques.
     *
     * Je détecte les morceaux techniques saillants
     * (SQL, intégrité, exception/stack, corps HTTP anglais type, 401/403/404/429).
     * Je ne les affiche jamais brut et je retombe sur un message générique en français.
     */
    private fun looksTechnical(message: String): Boolean {
        // Lowercasing makes every test case-insensitive. The equality tests only catch a body that
        // is exactly "forbidden", "not found" or "unauthorized" once trimmed, so "Not found here"
        // is shown as is. Substring tests like "exception" reject any body that contains them,
        // even readable French text.
        val m = message.lowercase()
        return "sqlstate" in m || "duplicate entry" in m || "integrity constraint" in m ||
            "exception" in m || "stack" in m ||
            m.startsWith("server error") ||                               // 5xx anglais
            m == "forbidden" || m == "not found" || m == "unauthorized" || // corps HTTP anglais type
            "too many attempts" in m ||                                   // 429
            "this action is unauthorized" in m                            // 403
    }

    /**
     * J'ai capturé une réponse du serveur (corps + code HTTP) en message lisible.
     *
     * Je privilégie d'abord un message serveur non technique,
     * puis un code structuré connu, puis un message par identifiant client connu,
     * puis par code HTTP, et je retombe sur un message générique français,
     * sans jamais montrer le brut.
     */
    fun friendly(code: String, status: Int, serverMessage: String?, errorCode: String? = null): String {
        // Null and whitespace-only bodies both become "", so a blank server message counts as
        // absent and never reaches the screen.
        val message = serverMessage?.trim().orEmpty()

        // J'ai traité 502/503/504 en priorité.
        // J'ai toutefois laissé passer PAYROLL_UNAVAILABLE, dont le message est déjà rédigé.
        if (status in 502..504 && (code != "PAYROLL_UNAVAILABLE" || message.isEmpty())) return GATEWAY

        // D'abord le message lisible du serveur, ensuite le code structuré.
        if (message.isNotEmpty() && !looksTechnical(message)) return message

        // The fallback order is known structured code, then client code, then status key. For
        // example, PAYROLL_UNAVAILABLE at 503 with a technical message falls through to
        // "HTTP_503", which is GATEWAY. A 401 has no entry and gets the generic text.
        return forErrorCode(errorCode)
            ?: byCode[code]
            ?: byCode["HTTP_$status"]
            ?: "Erreur serveur : la demande n'a pas abouti. Réessayez dans un instant."
    }

    /**
     * These are the exact strings that network() and friendly() return. GATEWAY also backs
     * HTTP_502 to HTTP_504, so the early return and the map give identical text. A null throwable
     * and any unclassified IOException both end up on NO_NETWORK.
     */
    const val NO_NETWORK = "Pas de connexion au serveur : vérifiez le réseau (Wi-Fi, données mobiles), puis réessayez."
    const val SLOW = "Le serveur met trop de temps à répondre : réessayez dans un instant."
    const val INTERRUPTED = "La connexion au serveur a été interrompue : réessayez."
    const val SECURE = "Connexion sécurisée impossible avec le serveur : vérifiez la date de l'appareil et le réseau (Wi-Fi d'hôtel ou d'entreprise ?)."
    const val BAD_RESPONSE = "Réponse du serveur illisible : réessayez, ou mettez l'application à jour."
    const val GATEWAY = "Serveur momentanément indisponible : réessayez dans un instant."

    // J'ai mappé les codes structurés vers des messages lisibles.
    private val byErrorCode = mapOf(
        "duplicate" to "Cet élément existe déjà : une valeur qui doit être unique (code, référence, e-mail…) est déjà utilisée.",
        "in_use" to "Suppression impossible : cet élément est encore utilisé par d'autres fiches.",
        "conflict" to "Les données ont changé sur le serveur pendant l'opération : rechargez puis réessayez.",
        "required" to "Une information obligatoire est manquante : complétez la saisie puis réessayez.",
        "too_long" to "Une valeur saisie est trop longue : raccourcissez-la puis réessayez.",
        "invalid_value" to "Une valeur saisie n'est pas acceptée (hors des valeurs ou limites permises) : corrigez-la puis réessayez.",
    )

    // Identifiants client connus, puis messages par code HTTP (HTTP_403/404/429/500/502/503/504).
    private val byCode = mapOf(
        "WEEK_LOCKED" to "Semaine soumise ou approuvée : elle ne peut plus être modifiée.",
        "INVOICED" to "Élément déjà facturé : il ne peut plus être modifié.",
        "SELF_VALIDATION" to "Vous ne pouvez pas valider votre propre demande.",
        "SELF_APPROVAL" to "Vous ne pouvez pas approuver votre propre brouillon.",
        "SCHEDULE_LOCKED" to "Passage terminé ou annulé : ses résultats et photos ne se modifient plus.",
        "ROOT_EXPOSURE" to "Ce fichier provient d'un dossier restreint : il ne peut pas être placé à la racine.",
        "TOO_SOON" to "Action trop rapprochée : réessayez dans quelques minutes.",
        "INVALID_STATE" to "Action impossible dans l'état actuel de l'élément.",
        "AMOUNT_EXCEEDS_TOTAL" to "Le montant dépasse le total autorisé.",
        "BAD_STATUS" to "Action impossible avec ce statut.",
        "DATE_OUTSIDE_FISCAL_YEAR" to "La date est hors de l'exercice comptable.",
        "FISCAL_YEAR_CLOSED" to "L'exercice comptable est clôturé.",
        "PROTECTED" to "Élément protégé : il ne peut pas être supprimé.",
        "PROOF_REQUIRED" to "Un justificatif est obligatoire pour valider cette obligation.",
        "PERSONAL_ACCOUNT" to "Un compte personnel ne peut pas devenir le compte par défaut.",
        "FOLDER_NOT_EMPTY" to "Le dossier n'est pas vide (corbeille comprise).",
        "MEDIA_IN_USE" to "Ce fichier est encore utilisé ailleurs : il ne peut pas être supprimé définitivement. Restaurez-le, ou retirez-le d'abord des fiches qui le citent.",
        "LINK_EXPIRED" to "Ce lien a expiré : créez-en un nouveau.",
        "SHARE_UNAVAILABLE" to "Partage indisponible avec ce compte d'envoi.",
        "MODULE_FORBIDDEN" to "Ce module n'est pas accessible avec votre compte.",
        "FORBIDDEN" to "Votre compte ne permet pas cette action.",
        "NOT_FOUND" to "Élément introuvable ou non accessible.",
        "HTTP_403" to "Votre compte ne permet pas cette action.",
        "HTTP_404" to "Élément introuvable ou non accessible.",
        "HTTP_429" to "Trop de demandes : réessayez dans un instant.",
        "HTTP_500" to "Erreur du serveur : réessayez plus tard.",
        "HTTP_502" to GATEWAY,
        "HTTP_503" to GATEWAY,
        "HTTP_504" to GATEWAY,
    )
}
