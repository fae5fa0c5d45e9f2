/*
 * Supplies the trailing actions of a header row as a function object. When the layer list holds an
 * entry with id "vehicles", it shows an icon button that calls refreshVehicles with the shared
 * repository, scope, store and state holders. The same refreshingVehicles flag disables the button
 * and is passed to MapListRefreshButtonContent, so it both blocks repeat taps and swaps the icon
 * for a spinner.
 */
package com.renmefen.mobile.ui.map

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

import com.renmefen.mobile.data.AuthStore

import kotlinx.coroutines.CoroutineScope

/** Refresh icon shown only when the vehicles layer is present. */
internal class MapListHeaderActions(
    private val repo: MapRepository,
    private val scope: CoroutineScope,
    private val store: AuthStore,
    private val layers: MutableState<List<MapLayer>>,
    private val refreshingVehicles: MutableState<Boolean>,
    private val snackbar: SnackbarHostState,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val primary: Color,
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        // Reading layers.value during composition makes the button appear or disappear as the
        // layer list changes.
        if (layers.value.any { it.id == "vehicles" }) {
            IconButton(
                onClick = {
                    refreshVehicles(
                        repo,
                        scope,
                        store,
                        refreshingVehicles,
                        snackbar,
                        layers,
                        loading,
                        error,
                    )
                },
                enabled = !refreshingVehicles.value,
                content = MapListRefreshButtonContent(primary, refreshingVehicles),
            )
        }
    }
}
