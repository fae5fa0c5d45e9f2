/*
 * Provides two paging pieces for lists. The first is a passive footer that shows a count and then
 * either a spinner or a « Charger plus » button. The second is a lazy column that asks for the
 * next page by itself once its last item is on screen. The footer leaves the decision to load to
 * whoever handles onLoadMore, while the infinite list decides from scroll position. Both rely on
 * the caller flipping loadingMore and hasMore to stop repeated requests.
 */
package com.renmefen.mobile.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary

/**
 * Pied de liste paginée : « n sur total [label] », puis l'indicateur pendant le chargement
 * ou le bouton « Charger plus » tant qu'il reste des pages.
 */
@Composable
fun KrmLoadMore(
    hasMore: Boolean,
    loadingMore: Boolean,
    loadedCount: Int,
    total: Int?,
    label: String,
    onLoadMore: () -> Unit,
) {
    Column(
        Modifier.fillMaxWidth().padding(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The count line appears only when total is non-null. For example, loadedCount 20, total
        // 57 and label "commandes" give "20 sur 57 commandes". KrmListView passes null, so it
        // never shows this line.
        total?.let { Text("$loadedCount sur $it $label", color = KrmTheme.Gray.g500, style = KrmTheme.captionFont) }
        when {
            // loadingMore is tested first, so the button is hidden during a load even when hasMore
            // is true. With both flags false, only the optional count line remains.
            loadingMore -> CircularProgressIndicator(Modifier.size(22.dp), color = krmPrimary, strokeWidth = 2.dp)
            hasMore -> TextButton(onClick = onLoadMore) {
                Text("Charger plus", color = krmPrimary, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/**
 * Liste qui demande la page suivante ([onEndReached]) quand la dernière ligne paraît,
 * tant que [hasMore] et hors chargement ; un indicateur suit les lignes pendant le chargement.
 */
@Composable
fun <T> KrmInfiniteList(
    items: List<T>,
    loadingMore: Boolean,
    hasMore: Boolean,
    onEndReached: () -> Unit,
    itemContent: @Composable (T) -> Unit,
) {
    // Scroll position is needed to tell whether the last item is visible, so the list state is
    // hoisted here.
    val state = rememberLazyListState()
    val atEnd by remember {
        derivedStateOf {
            // With no visible items, last is -1 and totalItemsCount is 0, so -1 >= -1 makes an
            // empty list count as at the end. The isNotEmpty check in the effect guards that case.
            val last = state.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
            last >= state.layoutInfo.totalItemsCount - 1
        }
    }
    // items.size is a key so that after a short page arrives and the end is still visible, the
    // effect runs again and asks for another page even though atEnd stayed true. The effect also
    // reruns when loadingMore turns false.
    LaunchedEffect(atEnd, hasMore, loadingMore, items.size) {
        if (atEnd && hasMore && !loadingMore && items.isNotEmpty()) onEndReached()
    }
    LazyColumn(
        Modifier.fillMaxSize(),
        state = state,
        contentPadding = PaddingValues(horizontal = KrmTheme.spacing, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        items(items) { itemContent(it) }
        // The spinner row adds one to totalItemsCount, but no request can fire then because
        // loadingMore blocks the call.
        if (loadingMore) item { KrmLoading() }
    }
}
