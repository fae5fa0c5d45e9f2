package com.renmefen.mobile.ui.shell

/**
 * The answer to a confirmation: either [Dispatch] the action named by `key` on
 * the surface `ref`, or [Refuse] it with a message.
 */
sealed class JulesScreenConfirm {
    /**
     * Holds only key and ref, with no label, unlike JulesScreenDispatch.Action.
     */
    data class Dispatch(
        val key: String,
        val ref: String,
        val presents: Boolean,
    ) : JulesScreenConfirm()

    data class Refuse(val message: String, val expired: Boolean) : JulesScreenConfirm()
}
