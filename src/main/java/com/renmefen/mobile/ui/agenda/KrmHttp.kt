package com.renmefen.mobile.ui.agenda

/** Délai d'attente d'un chargement de fiche et son message. */
internal object KrmHttp {
    /** Connexion (15 s) plus lecture (30 s) du client HTTP. */
    const val API_TIMEOUT_MS = 45_000L
    const val TIMEOUT_MESSAGE = "Le serveur ne répond pas. Tirez pour réessayer."
}
