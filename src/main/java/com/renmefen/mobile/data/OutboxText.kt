package com.renmefen.mobile.data

/**
 * Libellés FR de la boîte d'envoi (pur — testable en JVM sans Android).
 */
object OutboxText {
    /**
     * CONFLICT_QUEUED quotes this title word for word between guillemets, so change both together.
     * mediaTooBig and mediaFull find the limit by the literal "200 Mo" in MEDIA_TOO_BIG and
     * MEDIA_FULL. If that text changes, replace finds nothing and the fixed figure stays. The
     * division truncates: 157286400 bytes gives "150 Mo", and under 1 MiB gives "0 Mo". The "60
     * photos" count is never substituted.
     */
    const val TITLE = "Envois en attente / échoués"
    const val EMPTY = "Aucun envoi en attente."
    const val SESSION_EXPIRED = "Session expirée : reconnectez-vous pour envoyer."
    const val NO_NETWORK = "Pas de réseau"
    const val PENDING_STATE = "En attente"
    const val FAILED_STATE = "Échec"
    const val CONFLICT_STATE = "En conflit"
    const val RETRY = "Réessayer maintenant"
    const val RETRY_ONE = "Réessayer"
    const val DISMISS = "Retirer"
    const val MINE = "Votre version"
    const val SERVER = "Sur le serveur"
    const val EMPTY_VALUE = "(vide)"
    /**
     * SIGNATURE_REPLACE_NOTE quotes this label word for word, so keep the two identical.
     */
    const val KEEP_MINE = "Garder la mienne"
    const val KEEP_SERVER = "Garder celle du serveur"

    /** Échec serveur transitoire : nouvel essai plus tard. */
    const val SERVER_BUSY = "Serveur occupé, nouvel essai plus tard."

    /** Saisie faite hors ligne et enregistrée sur l'appareil. */
    const val QUEUED = "Pas de réseau : enregistré sur l'appareil. L'envoi partira tout seul au retour du réseau."

    /** Saisie faite hors ligne et NON enregistrée sur l'appareil. */
    const val NOT_SAVED = "Pas de réseau, et la saisie n'a PAS pu être enregistrée sur l'appareil (stockage local indisponible). Réessayez avec du réseau."

    /** Média capturé hors ligne et enregistré chiffré sur l'appareil. */
    const val MEDIA_QUEUED = "Pas de réseau : média enregistré (chiffré) sur l'appareil. Il partira tout seul au retour du réseau."

    /** Média trop volumineux pour être gardé hors ligne : il n'est pas enregistré. */
    const val MEDIA_TOO_BIG = "Fichier trop volumineux pour être gardé hors ligne (200 Mo au plus) : il n'a PAS été enregistré. Réessayez avec du réseau."

    /** File média pleine : le média n'est pas enregistré. */
    const val MEDIA_FULL = "File d'envois pleine (200 Mo ou 60 photos/fichiers en attente sur l'appareil) : ce média n'a PAS été enregistré. Retrouvez du réseau pour vider la file, ou retirez des envois en attente."

    /** Fichier source introuvable sur l'appareil : l'envoi ne peut pas partir. */
    const val MEDIA_MISSING = "Fichier introuvable sur l'appareil : impossible de l'envoyer. Retirez-le, puis reprenez la photo ou choisissez à nouveau le fichier."

    /** File illisible mise de côté sans rien effacer : ses envois ne partiront pas. */
    const val SET_ASIDE = "Une file d'envois illisible a été mise de côté sur l'appareil (rien n'a été effacé). Les envois qu'elle contenait ne partiront pas : contactez le support pour les récupérer."

    /** Stockage chiffré indisponible : rien ne peut être enregistré hors ligne. */
    const val STORAGE_UNAVAILABLE = "File d'envois illisible pour l'instant (stockage chiffré de l'appareil indisponible) : rien ne peut être enregistré hors ligne. Relancez l'application."

    /** Stockage chiffré indisponible : la file n'est gardée qu'en mémoire et perdue à la fermeture. */
    const val VOLATILE_NOTE = "Stockage chiffré indisponible sur cet appareil : les envois en attente sont perdus à la fermeture de l'application."

    /** Les envois en attente sont effacés à la déconnexion. */
    const val PURGE_NOTE = "Les envois en attente sont effacés de l'appareil à la déconnexion."

    /** Mise à jour de l'application requise : les envois sont conservés. */
    const val UPDATE_REQUIRED = "Mise à jour de l'application requise : les envois sont conservés et partiront après la mise à jour."

    /** Confirmation avant d'effacer les envois non partis. */
    fun purgeWarning(n: Int) = "$n " + if (n <= 1) "envoi non parti sera perdu. Continuer ?" else "envois non partis seront perdus. Continuer ?"

    /**
     * This uses the same plural rule as purgeWarning and the two functions below. n <= 1 takes the
     * singular, so 0, 1 and negative counts read "envoi en attente", and only 2 and up take the
     * plural.
     */
    fun pending(n: Int) = "$n " + if (n <= 1) "envoi en attente" else "envois en attente"

    fun failed(n: Int) = "$n " + if (n <= 1) "envoi échoué" else "envois échoués"

    fun conflicts(n: Int) = "$n " + if (n <= 1) "envoi en conflit" else "envois en conflit"

    /** [MEDIA_TOO_BIG] avec la borne de taille [limitBytes] exprimée en Mo. */
    fun mediaTooBig(limitBytes: Long) =
        MEDIA_TOO_BIG.replace("200 Mo", "${limitBytes / (1024 * 1024)} Mo")

    /** [MEDIA_FULL] avec la borne [limitBytes] exprimée en Mo. */
    fun mediaFull(limitBytes: Long) =
        MEDIA_FULL.replace("200 Mo", "${limitBytes / (1024 * 1024)} Mo")

    /** Conflit : rien n'a été écrasé, la version à garder reste à choisir. */
    const val CONFLICT = "Modifié ailleurs entre-temps : rien n'a été écrasé. Choisissez la version à garder."

    /** Conflit gardé dans la file d'envois pour choisir la version plus tard. */
    const val CONFLICT_QUEUED = "Modifié ailleurs entre-temps : votre saisie n'a rien écrasé. Elle est gardée dans « Envois en attente / échoués » pour choisir la version à garder."

    /** Rappel de la carte de signature en conflit : garder la sienne remplace la signature du serveur. */
    const val SIGNATURE_REPLACE_NOTE = "« Garder la mienne » remplace la signature enregistrée sur le serveur ; l'ancienne reste dans l'historique de l'intervention."
}
