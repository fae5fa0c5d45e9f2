package com.renmefen.mobile.ui.shell

/**
 * The contract a surface hands the registry: a catalogue of actions and,
 * optionally, the one form it fills.
 */
data class JulesScreenDecl(
    val actions: List<JulesScreenAction> = emptyList(),
    val form: JulesScreenForm? = null,
    val fillPresents: Boolean = false,
) {
    /**
     * A form with no actions still counts as non-empty; fillPresents plays no part.
     */
    val isEmpty: Boolean get() = actions.isEmpty() && form == null
}
