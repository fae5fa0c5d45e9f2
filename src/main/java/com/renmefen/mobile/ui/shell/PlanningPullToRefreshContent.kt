/*
 * Renders the planning list from state owned by the caller. The nullable payload and the loading
 * flag decide which placeholder row appears, and the precomputed day groups supply the real rows.
 * The function only reads data and loading, and passes type on to the empty row.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.ui.theme.KrmTheme

import java.time.LocalDate

/**
 * Pull-to-refresh content of the planning screen: a loading row while the first payload is
 * fetched, an empty-state row when the payload has no groups, and one row per day otherwise.
 */
@Composable
internal fun BoxScope.PlanningPullToRefreshContent(
    groups: List<Pair<LocalDate, List<PlanningOccurrence>>>,
    periodWord: String,
    today: LocalDate,
    primary: Color,
    data: MutableState<PlanningPayload?>,
    loading: MutableState<Boolean>,
    type: MutableState<String>,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = KrmTheme.spacing, end = KrmTheme.spacing, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The spinner appears only before the first payload arrives, so a later refresh with data
        // already present keeps the existing rows. If data is null and loading is false, the list
        // stays empty.
        if (data.value == null && loading.value) {
            item { PlanningLoadingIndicator() }
        }
        if (data.value != null && groups.isEmpty()) {
            item { PlanningEmptyItem(periodWord, type) }
        }
        if (data.value != null) {
            for ((date, occurrences) in groups) {
                // Each day row is keyed by its date string, so groups must not repeat a date,
                // because LazyColumn rejects duplicate keys.
                item(key = date.toString()) {
                    PlanningDaySection(date, today, occurrences, primary)
                }
            }
        }
    }
}
