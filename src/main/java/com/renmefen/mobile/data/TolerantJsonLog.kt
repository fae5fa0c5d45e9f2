package com.renmefen.mobile.data

import android.util.Log

/**
 * Traçage des corrections du parsing tolérant : chaque anomalie tolérée
 * (objet à la place d'un tableau, élément null, élément illisible)
 * est notée — jamais ignorée en silence.
 */
object TolerantJsonLog {
    private const val MAX = 50
    private val lines = ArrayDeque<String>()

    fun note(path: String, what: String) {
        synchronized(lines) {
            lines.addLast("$path : $what")
            // Only the 50 newest entries are kept; the oldest are dropped first.
            while (lines.size > MAX) lines.removeFirst()
        }
        // runCatching keeps note working where android.util.Log throws, as in plain JVM unit
        // tests.
        runCatching { Log.w("KrmJson", "$path : $what") }
    }

    fun recent(): List<String> = synchronized(lines) { lines.toList() }
    fun clear() = synchronized(lines) { lines.clear() }
}
