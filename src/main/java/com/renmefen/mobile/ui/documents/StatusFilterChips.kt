/*
 * Shows a horizontally scrolling row of selectable chips, one per STATUS_FILTERS entry, bound to
 * two states owned by the caller. A tap writes the chip's code into status. Because both states
 * are read here, the row recomposes when the selection or the counts change.
 */
package com.renmefen.mobile.ui.documents

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.components.KrmChip
import com.renmefen.mobile.ui.theme.KrmTheme

/** Фильтры по статусу документа; у непустого статуса в подписи число документов. */
@Composable
fun StatusFilterChips(statusCounts: MutableState<Map<String, Int>>, status: MutableState<String>) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = KrmTheme.spacing)
            .padding(bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        STATUS_FILTERS.forEach { (code, label) ->
            val suffix = if (code.isEmpty()) null else statusCounts.value[code]
            val text = if (suffix == null) label else "$label ($suffix)"
            // The write happens only on change, so tapping the already selected chip keeps it
            // selected rather than clearing the filter.
            KrmChip(label = text, selected = status.value == code, onClick = { if (status.value != code) status.value = code })
        }
    }
}
