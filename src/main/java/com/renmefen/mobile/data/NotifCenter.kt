package com.renmefen.mobile.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Centre de notifications du store : niveaux effectifs, préférences de l'appareil pour le
 * serveur courant, compteurs par niveau, pile des bulles et rappels périodiques.
 */
class NotifCenter {
    var levels by mutableStateOf(NotifLevels.defaults())
        private set
    var prefs by mutableStateOf(LocalNotifPrefs())
        private set
    /** Non lus par clé de niveau. */
    var byLevel by mutableStateOf<Map<String, Int>>(emptyMap())
        private set
    /** Niveau le plus élevé parmi les non lus (cloche), null si rien. */
    var maxLevel by mutableStateOf<String?>(null)
        private set
    /** Incrémenté à chaque arrivée au premier plan : relance l'animation de la cloche. */
    var arrivalTick by mutableStateOf(0)
        private set
    var bubbles by mutableStateOf<List<NotifBubble>>(emptyList())
        private set

    private var seq = 0L
    /** Dernier rappel (ou début d'attente) par niveau. */
    private val reminded = HashMap<String, Long>()

    fun applyLevels(set: NotifLevelSet) {
        levels = set
    }

    /** Recharge les préférences de l'appareil pour [serverKey] (cf. [NotifPrefs.serverKey]). */
    fun bindServer(serverKey: String?) {
        prefs = NotifPrefs.load(serverKey)
    }

    fun applyCounts(total: Int?, byLevel: Map<String, Int>?, max: String?) {
        this.byLevel = byLevel ?: emptyMap()
        maxLevel = NotifLevels.maxUnreadLevel(byLevel, max, total)
    }

    fun noteArrival() {
        arrivalTick++
    }

    /** Ajoute une bulle ; une bulle de même clé est remplacée. */
    fun push(b: NotifBubble) {
        bubbles = bubbles.filterNot { it.key == b.key } + b.copy(seq = ++seq)
    }

    /** Bulles visibles (les plus récentes d'abord) et nombre de bulles masquées. */
    fun stack(): Pair<List<NotifBubble>, Int> {
        val recent = bubbles.sortedByDescending { it.seq }
        return recent.take(MAX_VISIBLE) to (recent.size - MAX_VISIBLE).coerceAtLeast(0)
    }

    /** Lance la sortie animée ; [remove] suit une fois l'animation passée. */
    fun beginDismiss(key: String) {
        bubbles = bubbles.map { if (it.key == key) it.copy(dismissing = true) else it }
    }

    fun remove(key: String) {
        bubbles = bubbles.filterNot { it.key == key }
    }

    fun clearBubbles() {
        bubbles = emptyList()
    }

    /**
     * Niveaux dont le rappel est dû à [now] : non lus présents, `reminderMinutes` > 0 et
     * délai écoulé depuis le dernier rappel (ou depuis l'apparition des non lus). Premier plan seulement.
     */
    fun remindersDue(now: Long, foreground: Boolean): List<String> {
        if (!foreground) return emptyList()
        val due = ArrayList<String>()
        for (level in levels.ordered) {
            val minutes = level.behavior.reminderMinutes
            if (minutes <= 0 || (byLevel[level.key] ?: 0) <= 0) {
                reminded.remove(level.key)
                continue
            }
            val last = reminded.getOrPut(level.key) { now }
            if (now - last >= minutes * 60_000L) {
                reminded[level.key] = now
                due += level.key
            }
        }
        return due
    }

    /** Changement de compte ou de tenant : compteurs, bulles et rappels repartent de zéro. */
    fun reset() {
        byLevel = emptyMap()
        maxLevel = null
        bubbles = emptyList()
        reminded.clear()
    }

    private companion object {
        const val MAX_VISIBLE = 3
    }
}
