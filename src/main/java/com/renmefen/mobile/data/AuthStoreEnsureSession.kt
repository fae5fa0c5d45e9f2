/*
 * Suspends until KrmEnums.ensure has run for the given session.
 */
package com.renmefen.mobile.data

private suspend fun AuthStore.ensureAuthSession(session: SessionStore.Session) {
    KrmEnums.ensure(session)
}
