package com.renmefen.mobile.data

import kotlin.collections.emptyList

/** Retire un compte, purge ses données locales puis réinitialise l'état s'il était le compte actif. */
suspend fun AuthStore.removeAccountNow(id: String) {
    // Read before removeSession, so it reflects the active account prior to removal.
    val wasActive = id == repo.activeId()
    val next = repo.removeSession(id)
    OfflineOutbox.purgeAccount(id)
    purgeLocalData()
    session = next
    refreshAccounts()
    if (wasActive) {
        // Coupe le suivi de position et vide l'état du compte retiré.
        LocationTracker.configure(TrackingSettings.disabled, null)
        modules = emptyList()
        permissions = emptyList(); home = null; day = null; notif.reset()
        resetCountsSource(); configLoaded = false; errorMessage = null
        // With no session left, go back to code entry. Otherwise the label falls back to email,
        // then to an empty string.
        if (next == null) screen = AuthStore.Screen.Code else { userLabel = next.userLabel ?: next.email ?: ""; screen = AuthStore.Screen.Home }
    }
}
