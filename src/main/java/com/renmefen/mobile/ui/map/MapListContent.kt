/*
 * Renders the map's list view as one lazy column. It shows a spinner during the first load, then
 * one section per shown layer, and finally an empty-state card. Each section's markers are
 * filtered by the search text and, when a position fix is known, sorted by distance.
 * MapListContent remembers the body built by buildLazyListContent and hands it to LazyColumn. The
 * body receives the state holders rather than their values, so it reads loading, layers, me, error
 * and hidden at the moment the list runs it.
 */
package com.renmefen.mobile.ui.map

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Map
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.data.GeoFix
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmEmptyState
import com.renmefen.mobile.ui.components.KrmSectionLabel
import com.renmefen.mobile.ui.theme.KrmTheme

/**
 * Only shownLayers, q and primary are remember keys; the other arguments are state holders whose
 * current values the remembered body reads each time it runs.
 */
@Composable
internal fun BoxScope.MapListContent(
    shownLayers: List<MapLayer>,
    q: String,
    primary: Color,
    loading: MutableState<Boolean>,
    layers: MutableState<List<MapLayer>>,
    me: MutableState<GeoFix?>,
    selected: MutableState<MapMarker?>,
    error: MutableState<String?>,
    hidden: MutableState<Set<String>>,
) {
    val spacing = KrmTheme.spacing
    // Contenu de la liste, recréé quand les couches affichées, la recherche ou la couleur changent.
    val listContent = remember(shownLayers, q, primary) {
        buildLazyListContent(
            shownLayers = shownLayers,
            q = q,
            primary = primary,
            loading = loading,
            layers = layers,
            me = me,
            selected = selected,
            error = error,
            hidden = hidden,
        )
    }
    androidx.compose.foundation.lazy.LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = spacing, top = 0.dp, end = spacing, bottom = 24.dp),
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(12.dp),
        content = listContent,
    )
}

/**
 * Returns the item-building lambda instead of emitting items, so the caller can cache it with
 * remember.
 */
private fun buildLazyListContent(
    shownLayers: List<MapLayer>,
    q: String,
    primary: Color,
    loading: MutableState<Boolean>,
    layers: MutableState<List<MapLayer>>,
    me: MutableState<GeoFix?>,
    selected: MutableState<MapMarker?>,
    error: MutableState<String?>,
    hidden: MutableState<Set<String>>,
): LazyListScope.() -> Unit = {
    if (loading.value && layers.value.isEmpty()) {
        // The spinner shows only while no layer has arrived yet; a later reload keeps the existing
        // sections on screen.
        item {
            androidx.compose.foundation.layout.Column(
                modifier = Modifier.fillMaxWidth().padding(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(10.dp),
            ) {
                CircularProgressIndicator()
                Text("Chargement de la carte…", color = KrmTheme.Gray.textMuted, style = KrmTheme.captionFont)
            }
        }
    }
    shownLayers.forEach { layer ->
        val raw = layer.markers.orEmpty()
        // An empty q keeps every marker. Otherwise a marker stays if any non-null field among
        // title, subtitle, address and meta contains q, ignoring case. For example, q "gare" keeps
        // a marker titled "Gare du Nord".
        val filtered = raw.filter { m ->
            q.isEmpty() ||
                listOfNotNull(m.title, m.subtitle, m.address, m.meta).any { it.contains(q, true) }
        }
        val items = if (me.value != null) {
            // Markers with no computable distance get Float.MAX_VALUE and sink to the end;
            // sortedBy is stable, so they keep their original relative order.
            filtered.sortedBy { m -> distanceM(me, m) ?: Float.MAX_VALUE }
        } else {
            filtered
        }
        // A layer with no matching markers is skipped unless it reports an error, in which case
        // its header and error line still show with a count of 0.
        if (items.isEmpty() && layer.error == null) return@forEach
        // LazyColumn requires unique item keys, so shown layers must have distinct ids.
        item(key = "l-${layer.id}") {
            val color = hex(layer.color, primary)
            androidx.compose.foundation.layout.Column(
                verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(6.dp),
            ) {
                // The trailing count is the filtered list size, not the layer's total marker
                // count.
                KrmSectionLabel(
                    title = layer.label ?: layer.id,
                    modifier = Modifier.padding(horizontal = 0.dp),
                    trailing = items.size.toString(),
                )
                if (layer.error != null) {
                    Text(
                        "Couche indisponible : ${layer.error}",
                        color = KrmTheme.danger,
                        style = KrmTheme.captionFont,
                    )
                }
                if (items.isNotEmpty()) {
                    KrmCard(padding = 0.dp) {
                        mapMarkerRows(items, selected, color, me, primary)
                    }
                }
            }
        }
    }
    if (!loading.value && shownLayers.all { it.markers.isNullOrEmpty() } && error.value == null) {
        // The condition tests raw markers, not search results, so this card appears only when no
        // shown layer holds any marker at all, not when a search simply matches nothing.
        item {
            KrmEmptyState(
                icon = Icons.Filled.Map,
                title = "Aucun point",
                message = if (hidden.value.isNotEmpty())
                    "Réactivez des couches pour voir leurs points."
                else
                    "Aucun élément géolocalisé pour l'instant.",
            )
        }
    }
}
