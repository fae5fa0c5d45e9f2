package com.renmefen.mobile.ui.shell

/** Le flux de Jules n'est pas disponible ; enveloppe l'erreur d'origine. */
class JulesStreamUnavailable(cause: Throwable) : Exception(cause.message, cause)
