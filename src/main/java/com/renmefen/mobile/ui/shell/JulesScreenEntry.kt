package com.renmefen.mobile.ui.shell

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * One mounted surface. The [title] and [decl] are Compose state, so anything
 * reading them recomposes when they change.
 */
class JulesScreenEntry(
    val module: String,
    val key: String,
    val overlay: Boolean,
) {
    var title by mutableStateOf("")
        /**
         * Only code in this module can reassign it; other code can only read and observe it.
         */
        internal set

    var decl by mutableStateOf(JulesScreenDecl())
        internal set

    /** Handlers set by the host; they do nothing until then. */
    internal var onAction: (JulesActionCall) -> Unit = {}
    internal var onFill: (List<JulesFillField>) -> Unit = {}
    internal var onTab: (String) -> Unit = {}

    val ref: String get() = JulesScreenLogic.ref(module, key)

    /**
     * Captures the current title and decl; later reassignments of either leave the snapshot
     * unchanged.
     */
    fun snapshot(): JulesScreenSnapshot = JulesScreenSnapshot(ref, title, decl)
}
