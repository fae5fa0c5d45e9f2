/*
 * Refreshes the counters and swallows any Throwable, so a failure never propagates.
 */
package com.renmefen.mobile.data

private suspend fun AuthStore.refreshCountersSafely() {
    try { refreshCountersNow() } catch (_: Throwable) {}
}
