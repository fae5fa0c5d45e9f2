/*
 * Builds the scrolling agenda body. Error and banner rows come first and can both appear. Then, if
 * events is null, only a loader shows, and only while loading. Otherwise the body is an empty
 * message or one row per event, then a trailing spacer.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renmefen.mobile.ui.theme.KrmTheme
import java.time.ZoneId

@Composable
internal fun BoxScope.AffaireAgendaPullRefreshContent(
    error: MutableState<String?>,
    banner: MutableState<String?>,
    events: MutableState<List<AEvent>?>,
    loading: MutableState<Boolean>,
    open: MutableState<AEvent?>,
    zone: MutableState<ZoneId?>,
) {
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(KrmTheme.spacing),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Drawn above the banner, so a load failure stays at the top.
        error.value?.let { item { ErrorBanner(it) } }
        // The banner has an orange border and text.
        banner.value?.let { b ->
            item {
                Text(
                    b,
                    color = KrmTheme.Orange.o50,
                    fontSize = 13.sp,
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(KrmTheme.radiusCard))
                        .background(KrmTheme.cardBackground).border(1.dp, KrmTheme.Orange.o500, RoundedCornerShape(KrmTheme.radiusCard))
                        .padding(10.dp),
                )
            }
        }
        // Null means no load has succeeded yet, which differs from an empty list.
        val list = events.value
        if (list == null) {
            // Nothing loaded yet: show at most the loader.
            if (loading.value) item { com.renmefen.mobile.ui.components.KrmLoading() }
            // Leaving the builder here skips the empty text and spacer; for example, null events
            // with loading false show only the error or banner rows.
            return@LazyColumn
        }
        // An empty list still gets the trailing spacer below this message.
        if (list.isEmpty()) item { Text("Aucun rendez-vous", color = KrmTheme.Gray.textMuted) }
        // Rows carry no keys. Each row shares the same open and zone holders, so it can set open
        // and format times in the user's zone.
        list.forEach { e -> item { AffaireAgendaEventItem(e, open, zone) } }
        // Adds 72dp of blank space after the last row whenever events is non-null.
        item { Spacer(Modifier.height(72.dp)) }
    }
}
