/*
 * Holds the location privacy ("currently invisible") state sent by the server and decides on the
 * device whether tracking should pause. fromJson reads a loosely typed JSON map, coerces booleans
 * and falls back to defaults for missing or malformed fields. pausesTracking then combines
 * available and enabled. In the outside_hours scope it also checks the working-hours window
 * locally against the device calendar. hoursLabel and explanation build the French text shown to
 * the user from the same working-hours fields.
 */
package com.renmefen.mobile.data

import com.renmefen.mobile.data.LocationPrivacyState.Companion.SCOPE_ALWAYS
import java.util.Calendar

/**
 * État « Actuellement invisible » de la géolocalisation.
 */
data class LocationPrivacyState(
    /** Le mode est-il disponible ? */
    val available: Boolean = true,
    /** Le mode privé est-il actif ? */
    val enabled: Boolean = false,
    /** Date d'activation transmise par le serveur, ou null. */
    val since: String? = null,
    val scope: String = SCOPE_ALWAYS,
    /**
     * `enabled && scope == always` : pause immédiate. En `outside_hours`, le client
     * évalue lui-même la plage horaire côté appareil (cf. [isWithinWorkingHours]).
     */
    val effectiveNow: Boolean = false,
    val workingHours: PrivacyWorkingHours = PrivacyWorkingHours(),
) {
    val isOutsideHoursScope: Boolean get() = scope == SCOPE_OUTSIDE_HOURS

    /** Évaluation locale stricte de la plage de travail (bornes incluses). */
    fun isWithinWorkingHours(now: Calendar = Calendar.getInstance()): Boolean {
        // Unparseable entries are dropped; an empty result means every day qualifies, so days ""
        // or "x" skips the day check.
        val days = workingHours.days.split(',').mapNotNull { it.trim().toIntOrNull() }
        if (days.isNotEmpty()) {
            // Sunday (1) maps to (1+5)%7+1 = 7 and Monday (2) maps to 1.
            val iso = (now.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1 // Calendar → ISO 1..7 (lundi=1)
            if (iso !in days) return false
        }
        // A start or end that is not "H:M" makes the window count as open, so outside_hours never
        // pauses in that case.
        val start = minutes(workingHours.start) ?: return true
        val end = minutes(workingHours.end) ?: return true
        val m = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
        // Both bounds are inclusive, in minutes since midnight: 08:00–18:00 gives 480..1080, so
        // 18:00 is inside and 18:01 (1081) is outside; a start later than the end matches no time.
        return !(start > m || m > end)
    }

    /**
     * Doit-on pauser l'enregistrement en ce moment ? `available && enabled` ET,
     * si `outside_hours`, seulement HORS plage.
     */
    fun pausesTracking(now: Calendar = Calendar.getInstance()): Boolean =
        available && enabled && (!isOutsideHoursScope || !isWithinWorkingHours(now))

    /** Explication rassurante du mode actif. */
    val explanation: String
        get() = if (isOutsideHoursScope) {
            "En dehors de vos heures de travail ($hoursLabel), vos positions ne sont ni " +
                "enregistrées ni visibles tant que ce mode est actif. Pendant vos heures de " +
                "travail, la géolocalisation reste active."
        } else {
            "Vos positions ne sont ni enregistrées ni visibles tant que ce mode est actif."
        }

    val hoursLabel: String
        get() {
            val names = mapOf(1 to "lun.", 2 to "mar.", 3 to "mer.", 4 to "jeu.", 5 to "ven.", 6 to "sam.", 7 to "dim.")
            // Unlike the working-hours check, values outside 1..7 are dropped here.
            val days = workingHours.days.split(',').mapNotNull { it.trim().toIntOrNull() }.filter { it in 1..7 }
            var label = "${workingHours.start} – ${workingHours.end}"
            // Only the exact ordered list 1..5 gets the weekday phrase; "6,7" yields "sam. dim."
            // and "5,1,2,3,4" lists each name in that order.
            if (days == listOf(1, 2, 3, 4, 5)) {
                label += ", du lundi au vendredi"
            } else if (days.isNotEmpty()) {
                label += ", " + days.mapNotNull { names[it] }.joinToString(" ")
            }
            return label
        }

    companion object {
        const val SCOPE_ALWAYS = "always"
        const val SCOPE_OUTSIDE_HOURS = "outside_hours"

        /** Lecture défensive : tout ce qui n'est pas un objet JSON → null. */
        fun fromJson(json: Any?): LocationPrivacyState? {
            // Any non-map input, including null, gives null rather than a default state.
            val map = json as? Map<*, *> ?: return null
            val defaults = PrivacyWorkingHours()
            // Missing or non-map working_hours uses the defaults; a blank start or end falls back
            // field by field, but a blank days value is kept as is.
            val workingHours = (map["working_hours"] as? Map<*, *>)?.let { wh ->
                PrivacyWorkingHours(
                    restrict = bool(wh["restrict"]) ?: false,
                    start = (wh["start"] as? String)?.ifBlank { defaults.start } ?: defaults.start,
                    end = (wh["end"] as? String)?.ifBlank { defaults.end } ?: defaults.end,
                    days = (wh["days"] as? String) ?: defaults.days,
                )
            } ?: defaults
            // Any scope other than exactly outside_hours, including an absent or misspelled one,
            // is treated as always.
            val scope = if (map["scope"] == SCOPE_OUTSIDE_HOURS) SCOPE_OUTSIDE_HOURS else SCOPE_ALWAYS
            val enabled = bool(map["enabled"]) ?: false
            return LocationPrivacyState(
                available = bool(map["available"]) ?: true,
                enabled = enabled,
                since = map["since"] as? String,
                scope = scope,
                // Serveur absent ⇒ recalcul client conservateur de `effective_now`.
                effectiveNow = bool(map["effective_now"]) ?: (enabled && scope == SCOPE_ALWAYS),
                workingHours = workingHours,
            )
        }

        /**
         * Any non-zero number is true and a blank string is false; unknown text such as "maybe",
         * or other types, give null so callers apply their own default.
         */
        private fun bool(v: Any?): Boolean? = when (v) {
            is Boolean -> v
            is Number -> v.toDouble() != 0.0
            is String -> when (v.trim().lowercase()) {
                "1", "true", "yes", "on" -> true
                "0", "false", "no", "off", "" -> false
                else -> null
            }
            else -> null
        }

        /**
         * No range check: "8:30" gives 510, "25:99" gives 1599, and "08:00:00" returns null
         * because it has three parts.
         */
        private fun minutes(hhmm: String): Int? {
            val parts = hhmm.split(':')
            if (parts.size != 2) return null
            val h = parts[0].trim().toIntOrNull() ?: return null
            val mi = parts[1].trim().toIntOrNull() ?: return null
            return h * 60 + mi
        }
    }
}
