package com.renmefen.mobile.ui.payslips

import android.content.Context
import com.renmefen.mobile.data.ApiException
import java.io.File

/** Logique de l’écran Bulletins. */
object PayslipLogic {

    sealed class State {
        data class Listed(val items: List<PayslipItem>) : State()
        data class Empty(val message: String) : State()      // enabled mais aucun bulletin
        data class Disabled(val message: String) : State()   // accès non activé
    }

    /**
     * A full match is required: "2024-03" passes, while "2024-13" and "2024-3" fail. The year can
     * be any four digits.
     */
    private val PERIOD = Regex("""\d{4}-(0[1-9]|1[0-2])""")

    /** Valide une période YYYY-MM avant tout appel réseau. */
    fun isPeriod(p: String?): Boolean = p != null && PERIOD.matches(p)

    /** Mappe la réponse /mine en état d’écran. Ne retient que les items à période valide. */
    fun state(page: PayslipsPage): State {
        // This is checked first, so a disabled page yields Disabled even when items are present.
        if (!page.enabled) {
            return State.Disabled(page.message?.takeIf { it.isNotBlank() }
                ?: DISABLED_FALLBACK)
        }
        // Null items count as empty, and if every period is invalid the page shows Empty.
        val safe = (page.items ?: emptyList()).filter { isPeriod(it.period) }
        return if (safe.isEmpty()) {
            State.Empty(page.message?.takeIf { it.isNotBlank() } ?: EMPTY_FALLBACK)
        } else {
            State.Listed(safe)
        }
    }

    /** Libellé lisible d’un bulletin (jamais la période brute seule si un label existe). */
    fun title(i: PayslipItem): String = i.label?.takeIf { it.isNotBlank() } ?: (i.period ?: "")

    /** Efface les PDF mis en cache (cacheDir/payslips). Best-effort, ne lance jamais. */
    fun purge(context: Context) {
        // Errors are swallowed, and a missing directory makes listFiles return null, so nothing
        // happens.
        runCatching {
            File(context.cacheDir, CACHE_DIR).listFiles()?.forEach { it.delete() }
        }
    }

    /** Message d’erreur métier d’un téléchargement. */
    fun downloadError(e: ApiException): String? = when {
        e.code == "NOT_FOUND" || e.code == "HTTP_404" -> "Ce bulletin n'est plus disponible."
        else -> e.message
    }

    const val DISABLED_FALLBACK = "Les bulletins de paie ne sont pas disponibles pour votre compte."
    const val EMPTY_FALLBACK = "Aucun bulletin de paie disponible pour le moment."
    const val CACHE_DIR = "payslips"
}
