package com.renmefen.mobile.ui.shell

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Raccourci clavier **Ctrl+J** pour Jules.
 *
 * [matches] reconnaît la touche ; chaque appel à [request] incrémente le
 * compteur [requests], que les écrans observent.
 */
object JulesShortcut {

    /**
     * Counting up gives each request a new value, so observers see two requests in a row, not one.
     */
    private val _requests = MutableStateFlow(0)

    val requests: StateFlow<Int> = _requests

    /** Une demande de plus : incrémente le compteur. */
    fun request() {
        _requests.value = _requests.value + 1
    }

    /**
     * Cette touche est-elle le raccourci ? Ctrl+J exactement, à l'appui, sans
     * répétition, et sans autre modificateur.
     */
    fun matches(
        keyCode: Int,
        action: Int,
        ctrl: Boolean,
        alt: Boolean,
        meta: Boolean,
        repeatCount: Int,
    ): Boolean = keyCode == KEYCODE_J &&
        action == ACTION_DOWN &&
        ctrl && !alt && !meta &&
        repeatCount == 0

    // Valeurs de `KeyEvent.KEYCODE_J` et `KeyEvent.ACTION_DOWN`.
    private const val KEYCODE_J = 38
    /**
     * These mirror the Android KeyEvent constants, so matching works on plain integers.
     */
    private const val ACTION_DOWN = 0
}
