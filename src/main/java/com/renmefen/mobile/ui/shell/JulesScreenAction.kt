package com.renmefen.mobile.ui.shell

/**
 * One action the live surface offers.
 *
 * Named by `key`, a stable machine identifier the host binds to the real tap
 * handler, never the visible label. No coordinate, pixel or element path exists
 * as a field.
 *
 * [writes] defaults to whether the key is a known write action
 * ([JulesScreenLogic.isWriteActionKey]) and may be set explicitly through
 * `writesDeclared`.
 */
data class JulesScreenAction(
    val key: String,
    val label: String,
    val hint: String? = null,
    private val writesDeclared: Boolean? = null,
    val presents: Boolean = false,
) {
    /**
     * An explicit writesDeclared wins even when false; only null falls back to the key lookup.
     */
    val writes: Boolean
        get() = writesDeclared ?: JulesScreenLogic.isWriteActionKey(key)

    /** The shape the bridge serialises; each text is truncated and `hint` is left out when absent. */
    fun toMap(): Map<String, Any> = buildMap {
        put("key", key.take(60))
        put("label", label.take(120))
        // A null hint omits the key rather than writing null.
        hint?.let { put("hint", it.take(250)) }
        put("writes", writes)
    }
}
