package com.renmefen.mobile.ui.shell

/**
 * The one thing the host is asked to do on the surface's behalf: switch a tab,
 * press a declared action, or fill fields.
 */
sealed class JulesScreenDispatch {
    /**
     * Every variant names its target surface by ref, so the host can route it without matching on
     * the variant.
     */
    abstract val ref: String

    data class Tab(override val ref: String, val tab: String) : JulesScreenDispatch()

    /** One press of an action the surface itself declared. [key] is the only identifier. */
    data class Action(
        override val ref: String,
        val key: String,
        val label: String,
        val presents: Boolean,
        val confirmedByJules: Boolean,
    ) : JulesScreenDispatch()

    data class Fill(override val ref: String, val fields: List<JulesFillField>) : JulesScreenDispatch()
}
