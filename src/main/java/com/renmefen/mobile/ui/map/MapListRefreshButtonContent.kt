/*
 * Draws the inside of the vehicle refresh button as a function object, choosing from
 * refreshingVehicles what to show on each composition.
 */
package com.renmefen.mobile.ui.map

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Spinner ou icône de rafraîchissement de la barre du haut. */
internal class MapListRefreshButtonContent(
    private val primary: Color,
    private val refreshingVehicles: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Reading the state here recomposes this content when the flag flips, swapping between an
        // 18 dp spinner with a 2 dp stroke and the refresh icon, both in the primary colour.
        if (refreshingVehicles.value) {
            CircularProgressIndicator(
                Modifier.size(18.dp),
                strokeWidth = 2.dp,
                color = primary,
            )
        } else {
            Icon(
                imageVector = Icons.Filled.Refresh,
                contentDescription = "Actualiser les positions des véhicules",
                tint = primary,
            )
        }
    }
}
