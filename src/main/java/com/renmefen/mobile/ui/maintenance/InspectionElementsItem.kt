/*
 * Shows inspection results grouped by element key as one card of rows; tapping a row stores that
 * group's key in the shared selection state.
 */
package com.renmefen.mobile.ui.maintenance

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmDivider

@Composable
internal fun LazyItemScope.InspectionElementsItem(
    byElement: Map<String, List<InspectionResultDto>>,
    selectedElementKeyState: MutableState<String?>
) {
    KrmCard(padding = 0.dp) {
        byElement.entries.forEachIndexed { index, (key, items) ->
            InspectionElementRow(
                el = items.firstOrNull()?.element,
                group = items,
                onClick = { selectedElementKeyState.value = key }
            )
            // Dividers go only between rows: with three groups, indices 0 and 1 get one and the
            // last row gets none.
            if (index < byElement.size - 1) KrmDivider(indent = 46.dp)
        }
    }
}
