package com.renmefen.mobile.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.ApiCacheBypass
import com.renmefen.mobile.data.ApiClient
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.ConnectionState
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.data.SessionStore
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Tant que la liaison est perdue (voir [ConnectionState.linkLost]), un
 * bandeau s'affiche avec un bouton « Réessayer » qui relance la
 * vérification de la liaison et recharge les données. Disparaît tout seul
 * dès que ça revient.
 */
@Composable
fun ConnectionBanner(modifier: Modifier = Modifier) {
    val store = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    val retrying = remember { mutableStateOf(false) }
    // Read at composition: it separates a device with no network from a reachable network whose
    // server does not answer.
    val isOffline = !ConnectionState.deviceOnline

    // Reconnexion AUTOMATIQUE : dès que le réseau revient alors que le
    // serveur est injoignable, on relance la vérification + le rechargement
    // des données tout seul — sans que l'utilisateur ait à taper « Réessayer ».
    val deviceOnline = ConnectionState.deviceOnline
    // Keyed on `deviceOnline`, so this runs on the first display and on every change, including
    // going offline; the condition re-reads the current state and does nothing in those cases.
    LaunchedEffect(deviceOnline) {
        if (ConnectionState.deviceOnline && !ConnectionState.serverReachable) retry(store, scope, retrying)
    }

    AnimatedVisibility(visible = ConnectionState.linkLost, modifier = modifier) {
        Row(
            Modifier
                .fillMaxWidth()
                .background(KrmTheme.warning.copy(alpha = 0.14f))
                .padding(start = 14.dp, top = 6.dp, end = 6.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Icon(
                imageVector = if (isOffline) Icons.Filled.WifiOff else Icons.Filled.CloudOff,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = KrmTheme.warning,
            )
            Column(Modifier.weight(1f)) {
                Text(
                    if (isOffline) "Pas de connexion réseau" else "Liaison avec le serveur perdue",
                    color = KrmTheme.Gray.g900, style = KrmTheme.font(13.5, FontWeight.SemiBold),
                )
                Text(
                    "Les données affichées peuvent ne plus être à jour.",
                    color = KrmTheme.Gray.g600, style = KrmTheme.font(11.5),
                )
            }
            // While a retry runs, the spinner replaces the button, so no second tap can be made.
            if (retrying.value) {
                CircularProgressIndicator(
                    Modifier.padding(horizontal = 12.dp).size(18.dp),
                    color = KrmTheme.warning, strokeWidth = 2.dp,
                )
            } else {
                TextButton(onClick = { retry(store, scope, retrying) }) { Text("Réessayer") }
            }
        }
    }
}

/**
 * Relance [block] chaque fois que [ConnectionState.retryTick] avance après le
 * premier affichage de l'écran. Le bloc s'exécute dans le contexte
 * [ApiCacheBypass].
 */
@Composable
fun OnReconnect(block: suspend () -> Unit) {
    // `rememberUpdatedState` : le `block` d'un éventuel recompositionnement ne
    // relance PAS l'effet — seul `retryTick` le fait. On lit la version à jour
    // via `current.value`, pas via une clé d'effet (sinon `block` instable =
    // effet relancé en boucle).
    val current = rememberUpdatedState(block)
    val tick = ConnectionState.retryTick
    // La valeur du tick AU PREMIER lancement : ainsi on ne recharge QUE quand
    // le tick avance, JAMAIS au simple premier affichage de l'écran.
    val initialTick = remember { tick }
    LaunchedEffect(tick) {
        // Recharge en contournant le cache : il faut des données FRAÎCHES.
        if (tick != initialTick) withContext(ApiCacheBypass) { current.value() }
    }
}

private fun retry(store: AuthStore, scope: CoroutineScope, retrying: MutableState<Boolean>) {
    // Without a session there is nothing to probe or reload, so the spinner never appears.
    val session = store.session ?: return
    // Only one retry at a time: a tap and the automatic reconnect must not start two probes at
    // once.
    if (retrying.value) return
    scope.launch {
        retrying.value = true
        // The response is ignored and failures are swallowed, so a failed probe still reaches the
        // reset of `retrying` below.
        runCatching { ApiClient.callVoid(session, "GET", "api/v1/mobile/notifications/counts") }
        // The home data is reloaded only if the link no longer counts as lost once the probe is
        // done.
        if (!ConnectionState.linkLost) store.refreshHome()
        retrying.value = false
    }
}
