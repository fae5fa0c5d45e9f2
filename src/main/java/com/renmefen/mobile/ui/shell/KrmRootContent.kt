package com.renmefen.mobile.ui.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.StepUpHost
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary

/**
 * Root branching on [AuthStore.screen]. While the store is still on
 * [AuthStore.Screen.Boot], [AuthStore.restore] is run once and a progress
 * indicator is shown until the store moves to another screen.
 */
@Composable
fun KrmRootContent(store: AuthStore) {
    // Keyed on Unit, this runs once each time the root enters composition; the Boot check prevents
    // a second restore if it re-enters after the store has left Boot.
    LaunchedEffect(Unit) { if (store.screen == AuthStore.Screen.Boot) store.restore() }

    // Box draws its children in call order, so the bubble and step-up host added after the screen
    // appear on top of it.
    Box(
        Modifier.fillMaxSize().background(KrmTheme.pageBackground),
        contentAlignment = Alignment.TopStart,
    ) {
        when (store.screen) {
            AuthStore.Screen.Code -> OnboardingScaffold { CodeScreen() }
            AuthStore.Screen.Boot -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = krmPrimary)
            }
            AuthStore.Screen.Login -> OnboardingScaffold { LoginScreen() }
            AuthStore.Screen.Home -> AppShell()
        }
        // Notifications popup bubble — only once the shell is reachable (post
        // config gate + auth).
        if (store.screen == AuthStore.Screen.Home && store.configLoaded && !store.updateRequired) {
            NotificationBubbleHost()
        }
        // Step-up sheet host, present above every screen.
        StepUpHost()
    }
}
