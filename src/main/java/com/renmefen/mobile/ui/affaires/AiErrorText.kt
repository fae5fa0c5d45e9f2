package com.renmefen.mobile.ui.affaires

import com.renmefen.mobile.data.ApiException

/** Message d'une erreur d'appel à l'IA : quota ou service indisponible, sinon [fallback]. */
fun aiErrorText(e: Throwable, fallback: String): String = when ((e as? ApiException)?.status) {
    429 -> "Trop de demandes à l'IA. Réessayez dans un instant."
    503 -> "L'IA est momentanément indisponible."
    else -> fallback
}
