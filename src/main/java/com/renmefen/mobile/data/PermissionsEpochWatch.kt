package com.renmefen.mobile.data

/**
 * Détecte un changement d'époque de permissions entre deux lectures. Pur et testable, sans Android.
 */
class PermissionsEpochWatch {
    @Volatile
    var known: String? = null
        private set

    /** @return true SEULEMENT sur un changement observé (deux époques connues différentes). Une
     *  valeur nulle ou vide est ignorée ; sinon l'état mémorisé suit toujours la dernière époque vue. */
    @Synchronized
    fun observe(value: String?): Boolean {
        if (value.isNullOrEmpty()) return false
        val previous = known
        known = value
        // The first non-empty value only records the epoch. With nothing known before, it cannot
        // count as a change.
        return previous != null && previous != value
    }

    /** Réarme l'observateur. */
    @Synchronized
    fun reset() {
        known = null
    }
}
