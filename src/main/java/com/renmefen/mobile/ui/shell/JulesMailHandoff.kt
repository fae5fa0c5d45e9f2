package com.renmefen.mobile.ui.shell

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

// ════════════════════════════════════════════════════════════════════════════
// Transport d'un BROUILLON de réponse — clé = UUID du mail d'origine,
// porteur éphémère du texte prêt.
//
// take(uuid) retourne String? (null si absent ou uuid vide/null) et retire
// le brouillon trouvé.
// ════════════════════════════════════════════════════════════════════════════
class JulesMailHandoff {
    companion object {
        /**
         * Process-wide instance; other instances keep separate maps.
         */
        val shared = JulesMailHandoff()
    }

    private val _pending = MutableStateFlow<Map<String, String>>(emptyMap())
    val pending: StateFlow<Map<String, String>> = _pending.asStateFlow()

    /** Propose [text] comme brouillon pour [uuid] — écrase un brouillon existant pour la même clé. */
    fun put(uuid: String, text: String) {
        // update may rerun the lambda under contention, so concurrent puts for different uuids are
        // all kept.
        _pending.update { it + (uuid to text) }
    }

    /** Vrai si un brouillon est en attente pour [uuid]. */
    fun isWaiting(uuid: String): Boolean = uuid in _pending.value

    /** Retire et renvoie le brouillon de [uuid] — aucun effet sur un autre mail. */
    fun take(uuid: String?): String? {
        // A null or empty uuid never matches a key; the map is left untouched.
        if (uuid.isNullOrEmpty()) return null
        var removed: String? = null
        // removed is reassigned on every retry, so it holds the value from the attempt that was
        // committed.
        _pending.update { current ->
            removed = current[uuid]
            if (removed != null) current - uuid else current
        }
        return removed
    }
}
