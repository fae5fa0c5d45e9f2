/*
 * Suspends until the foreground flow emits a value different from fg.
 */
package com.renmefen.mobile.data

import kotlinx.coroutines.flow.first

private suspend fun foregroundSwitched(fg: Boolean): Boolean {
    return LocalNotifier.foregroundFlow.first(newsSwitchPredicate(fg))
}
