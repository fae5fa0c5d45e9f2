package com.renmefen.mobile.data

import java.util.Calendar

/**
 * Décision sans Android de l'affichage du toggle vie privée.
 */
sealed class LocationPrivacyDisplay {
    /** Pas de toggle (état inconnu). */
    object Hidden : LocationPrivacyDisplay()

    /** Mode non activé sur l'org, ou refusé : motif affiché. */
    data class Disabled(val reason: String) : LocationPrivacyDisplay()

    /** Mode activé : toggle réel + explication. */
    data class Toggle(val isOn: Boolean, val explanation: String, val pausedNow: Boolean) :
        LocationPrivacyDisplay()

    companion object {
        /**
         * @param refusal motif de refus, affiché en priorité s'il est présent.
         */
        fun from(state: LocationPrivacyState?, refusal: String?, now: Calendar = Calendar.getInstance()): LocationPrivacyDisplay {
            // A refusal wins even over a known state, so the server's reason is always shown.
            if (refusal != null) return Disabled(reason = refusal)
            // Null state means unknown, not unavailable: show nothing rather than a disabled
            // toggle.
            if (state == null) return Hidden
            if (!state.available) {
                return Disabled(reason = "Le mode vie privée n'est pas activé pour cette organisation.")
            }
            return Toggle(
                isOn = state.enabled,
                explanation = state.explanation,
                pausedNow = state.pausesTracking(now)
            )
        }
    }
}
