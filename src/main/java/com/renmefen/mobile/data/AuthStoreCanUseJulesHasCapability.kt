/*
 * Wraps the store's server capability check as a string predicate.
 */
package com.renmefen.mobile.data

private fun AuthStore.canUseJulesHasCapability(): (String) -> Boolean = { hasCapability(it) }
