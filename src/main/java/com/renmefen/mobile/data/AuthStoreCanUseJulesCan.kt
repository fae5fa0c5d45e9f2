/*
 * Wraps the store's permission check `can` as a plain string predicate.
 */
package com.renmefen.mobile.data

private fun AuthStore.canUseJulesCan(): (String) -> Boolean = { can(it) }
