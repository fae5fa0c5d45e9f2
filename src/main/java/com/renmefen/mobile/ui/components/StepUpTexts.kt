package com.renmefen.mobile.ui.components

import com.renmefen.mobile.data.StepUpInfo

/**
 * Textes présentés à l'utilisateur dans la modale de confirmation.
 * Le message et la durée de validité viennent de [StepUpInfo] (`message`, `minutes`).
 */
object StepUpTexts {
    const val TITLE = "Confirmez votre identité"

    fun explanation(info: StepUpInfo): String {
        // A null or blank message falls back to the default text.
        val msg = info.message?.takeIf { it.isNotBlank() }
            ?: "Cette action est protégée : confirmez votre mot de passe pour continuer."
        // Null or non-positive minutes add no sentence; plural only above one: 1 gives "1 minute",
        // 3 gives "3 minutes".
        val duree = info.minutes?.takeIf { it > 0 }
            ?.let { " La confirmation reste valable $it minute${if (it > 1) "s" else ""}." }.orEmpty()
        return msg + duree
    }
}
