package com.renmefen.mobile.ui.shell

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object JulesRecordTitles {
    /** Titre publié par l'écran courant (état observable). */
    var current by mutableStateOf<JulesRecordTitle?>(null)
        /**
         * Only publish and clear can change the current title.
         */
        private set

    /** Publie le titre affiché. */
    fun publish(t: JulesRecordTitle) {
        current = t
    }

    /** Efface SEULEMENT si c'est encore le même titre (évite l'effacement tardif). */
    fun clear(t: JulesRecordTitle) {
        // Data-class equality compares module, key and title, so an identical title published by
        // another screen is cleared too.
        if (current == t) current = null
    }
}
