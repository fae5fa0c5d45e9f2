package com.renmefen.mobile.ui.theme

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Préférence d'apparence de l'application (clair, sombre ou système),
 * persistée dans les préférences partagées.
 */
object KrmAppearance {
    const val SYSTEM = "system"
    const val LIGHT = "light"
    const val DARK = "dark"

    /** Ordre d'affichage des options. */
    val modes = listOf(LIGHT to "Clair", DARK to "Sombre", SYSTEM to "Système")

    private const val PREFS = "krm_appearance"
    private const val KEY_MODE = "mode"

    /**
     * Compose state, so composables reading mode or isDark() recompose when it changes. It is
     * written only by init and select.
     */
    var mode by mutableStateOf(SYSTEM)     // préférence réelle (persistée)
        private set
    // Vrai si le réglage système est en mode sombre.
    var systemDark by mutableStateOf(false)

    fun isDark(): Boolean = when (mode) {
        DARK -> true
        LIGHT -> false
        else -> systemDark
    }

    fun init(context: Context) {
        val raw = prefs(context).getString(KEY_MODE, SYSTEM)
        // A missing or unknown stored value falls back to SYSTEM. The !! cannot fail because null
        // is not in the set.
        mode = if (raw in setOf(LIGHT, DARK, SYSTEM)) raw!! else SYSTEM
        // Première estimation tirée de la configuration courante.
        systemDark = (
            context.resources.configuration.uiMode and
                android.content.res.Configuration.UI_MODE_NIGHT_MASK
            ) == android.content.res.Configuration.UI_MODE_NIGHT_YES
    }

    fun select(context: Context, value: String) {
        // Unknown values are ignored, so the stored preference is always one of the three modes.
        if (value !in setOf(LIGHT, DARK, SYSTEM)) return
        mode = value
        prefs(context).edit().putString(KEY_MODE, value).apply()
    }

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
