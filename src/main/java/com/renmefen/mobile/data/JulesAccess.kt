package com.renmefen.mobile.data

/** Accès à Jules : module « ai » actif et permission « ai.use ». */
object JulesAccess {
    fun allowed(hasModule: (String) -> Boolean, can: (String) -> Boolean): Boolean =
        hasModule("ai") && can("ai.use")

    /** Refus du serveur (HTTP 403) sur un appel de Jules. */
    fun isForbidden(e: Throwable): Boolean = e is ApiException && e.status == 403
}
