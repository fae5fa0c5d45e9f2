/*
 * Builds a suspending predicate that is true for any value differing from fg.
 */
package com.renmefen.mobile.data

internal fun newsSwitchPredicate(fg: Boolean): suspend (Boolean) -> Boolean = { value -> value != fg }
