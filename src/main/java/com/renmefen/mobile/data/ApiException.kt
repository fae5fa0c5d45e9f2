package com.renmefen.mobile.data

/**
 * J'ai centralisé les erreurs renvoyées de façon homogène par l'API KRM.
 *
 * Je conserve le code métier, le statut HTTP et les erreurs de champ.
 */
class ApiException(
    val code: String,
    override val message: String,
    /** Statut HTTP, si l'échec ne vient pas du réseau. */
    val status: Int? = null,
    /** Champ métier -> message, pour la validation. */
    val fieldErrors: Map<String, String> = emptyMap(),
    /**
     * J'ai conservé le corps brut de la réponse d'erreur (par défaut nul).
     */
    val body: String? = null,
    /**
     * J'ai hissé le code structuré de l'erreur, s'il est fourni.
     */
    val errorCode: String? = null,
) : Exception(message) {

    /** J'ai distingué une session expirée, à rediriger vers la connexion. */
    val isUnauthenticated: Boolean get() = code == "UNAUTHENTICATED"

    /** J'ai identifié un élément absent côté serveur (HTTP 404). */
    val isNotFound: Boolean get() = status == 404

    /**
     * J'ai reconnu une route absente ou non gérée par ce serveur (HTTP 404 ou 405).
     */
    val isRouteMissing: Boolean get() = status == 404 || status == 405
}
