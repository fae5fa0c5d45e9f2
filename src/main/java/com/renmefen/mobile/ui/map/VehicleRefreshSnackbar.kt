package com.renmefen.mobile.ui.map

import androidx.compose.material3.SnackbarHostState

/**
 * Message court après l'actualisation des positions (nombre de positions véhicule rechargées).
 */
suspend fun showVehicleRefreshSnackbar(snackbar: SnackbarHostState, res: MapRefreshResult) {
    val n = res.vehicles
    // A null count falls back to a generic message without a number; zero still shows "0
    // position(s)".
    val message = if (n != null) "$n position(s) de véhicule actualisée(s)" else "Positions actualisées"
    snackbar.showSnackbar(message)
}
