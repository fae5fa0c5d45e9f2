/*
 * Builds the map list screen: a header with the total marker count and header actions, a search
 * bar, a row of layer toggle chips with a near-me chip, an optional error banner, and a
 * pull-to-refresh body. The class keeps no state of its own. Each MutableState it receives belongs
 * to the caller, and typing, chip clicks and refreshes write back into those states, which
 * triggers recomposition. shownLayers and q arrive already computed and are passed straight
 * through to MapListBody.
 */
package com.renmefen.mobile.ui.map

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Map
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.ApiCacheBypass
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.GeoFix
import com.renmefen.mobile.data.GeoFixProvider
import com.renmefen.mobile.ui.components.KrmChip
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmPageHeader
import com.renmefen.mobile.ui.components.KrmSearchBar
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Because invoke is an operator, an instance is called like a function with the scaffold padding,
 * for example content(padding).
 */
private class MapListScreenContent(
    private val scope: CoroutineScope,
    private val repo: MapRepository,
    private val store: AuthStore,
    private val layers: MutableState<List<MapLayer>>,
    private val refreshingVehicles: MutableState<Boolean>,
    private val snackbar: SnackbarHostState,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val primary: Long,
    private val query: MutableState<String>,
    private val geo: GeoFixProvider,
    private val locating: MutableState<Boolean>,
    private val me: MutableState<GeoFix?>,
    private val hidden: MutableState<Set<String>>,
    private val refreshing: MutableState<Boolean>,
    private val shownLayers: List<MapLayer>,
    private val q: String,
    private val selected: MutableState<MapMarker?>,
) {

    @Composable
    operator fun invoke(padding: PaddingValues) {
        Column(Modifier.fillMaxSize().padding(padding)) {
            // A layer whose markers list is null counts as 0, so layers with 3, null and 2 markers
            // give "5 point(s)". Unlike the chip counters, this total never falls back to
            // layer.count.
            val points = layers.value.sumOf { it.markers?.size ?: 0 }
            KrmPageHeader(
                icon = Icons.Filled.Map,
                title = "Carte",
                subtitle = "$points point(s) géolocalisé(s)",
                actions = {
                    MapListHeaderContent(
                        repo = repo,
                        scope = scope,
                        store = store,
                        layers = layers,
                        refreshingVehicles = refreshingVehicles,
                        snackbar = snackbar,
                        loading = loading,
                        error = error,
                        primary = primary,
                    )
                },
            )

            // Recherche : filtre (nom, adresse…).
            KrmSearchBar(
                query = query.value,
                onQueryChange = { query.value = it },
                modifier = Modifier
                    .padding(horizontal = KrmTheme.spacing)
                    .padding(bottom = 8.dp),
                placeholder = "Filtrer (nom, adresse)…",
            )

            // Contrôles de calques : 1 puce par couche (avec son compteur) + « Autour de moi ».
            if (layers.value.isNotEmpty()) {
                // The whole row sits inside the non-empty check, so the near-me chip is hidden too
                // while no layers are loaded. horizontalScroll lets many chips overflow the screen
                // width instead of being squeezed.
                Row(
                    Modifier.fillMaxWidth()
                        .horizontalScroll(rememberScrollState())
                        .padding(horizontal = KrmTheme.spacing)
                        .padding(bottom = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // The chip shows as selected as soon as me holds a fix. The click is passed to
                    // toggleNearMe together with the locating and error states.
                    KrmChip(
                        label = if (locating.value) "Localisation…" else "Autour de moi",
                        selected = me.value != null,
                        onClick = { toggleNearMe(scope, me, locating, geo, error) },
                    )
                    layers.value.forEach { layer ->
                        val count = layer.markers?.size ?: layer.count ?: 0
                        // Selected means visible: a layer is shown when its id is not in hidden.
                        // The toggle assigns a new Set built with plus or minus rather than
                        // mutating the old one, so the state sees a new value and recomposes.
                        KrmChip(
                            label = "${layer.label ?: layer.id} ($count)",
                            selected = layer.id !in hidden.value,
                            onClick = {
                                hidden.value =
                                    if (layer.id in hidden.value) hidden.value - layer.id else hidden.value + layer.id
                            },
                        )
                    }
                }
            }

            // The banner is composed only while error is non-null, and it disappears as soon as
            // the state is cleared.
            error.value?.let {
                KrmErrorBanner(
                    message = it,
                    modifier = Modifier
                        .padding(horizontal = KrmTheme.spacing)
                        .padding(bottom = 8.dp),
                )
            }

            // The refresh indicator follows the refreshing state. onRefresh launches
            // mapListRefresh in the caller's scope with ApiCacheBypass added to the coroutine
            // context.
            PullToRefreshBox(
                isRefreshing = refreshing.value,
                onRefresh = { scope.launch(ApiCacheBypass) { mapListRefresh(refreshing, repo, store, layers, loading, error) } },
                modifier = Modifier.fillMaxSize(),
            ) {
                // The arguments are positional, so their order must match the parameter order of
                // MapListBody.
                MapListBody(
                    shownLayers,
                    q,
                    primary,
                    loading,
                    layers,
                    me,
                    selected,
                    error,
                    hidden,
                )
            }
        }
    }
}
