package com.renmefen.mobile.ui.components

/**
 * Capability-boolean rule: a present server value wins, otherwise the
 * caller's [fallback] applies.
 */
object CanRule {

    /** Map form: `can[key]` if present, else [fallback]. */
    fun resolve(can: Map<String, Boolean>?, key: String, fallback: Boolean): Boolean =
        can?.get(key) ?: fallback

    /** Scalar form: [can] if non-null, else [fallback]. */
    fun resolve(can: Boolean?, fallback: Boolean): Boolean =
        can ?: fallback
}
