package com.renmefen.mobile.ui.shell

import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex

/**
 * État de la sauvegarde automatique des préférences : la tâche en cours
 * ([job]), le verrou d'écriture ([mutex]), l'instantané en attente
 * ([pending]), un compteur de génération ([generation]) et l'instantané de
 * référence ([baseline]).
 */
internal class AutoSaver {
    /**
     * Each AutoSaver has its own mutex, so locking it orders only writes made through this
     * instance.
     */
    val mutex = Mutex()
    var job: Job? = null
    var pending: PrefsSnapshot? = null
    var generation = 0
    var baseline: PrefsSnapshot? = null
}
