package com.renmefen.mobile.ui.expenses

/**
 * Mémorise le dernier `can` reçu ; une valeur null ne remplace pas
 * la précédente.
 */
object ExpensesCanMemo {
    /**
     * Volatile, so a map set on one thread is seen by readers on other threads.
     */
    @Volatile
    var can: Map<String, Boolean>? = null
        private set

    fun put(can: Map<String, Boolean>?) {
        if (can != null) {
            this.can = can
        }
    }

    internal fun clear() {
        can = null
    }
}
