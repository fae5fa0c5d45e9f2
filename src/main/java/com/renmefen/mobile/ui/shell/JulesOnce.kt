package com.renmefen.mobile.ui.shell

/**
 * Garde à usage unique : [take] ne renvoie `true` qu'au premier appel. Thread-safe.
 */
internal class JulesOnce {
    private var done = false

    /**
     * Without the lock, two concurrent callers could both see done as false.
     */
    @Synchronized
    fun take(): Boolean {
        if (done) return false
        done = true
        return true
    }
}
