/*
 * Wraps a secondary button, labelled "Saisir mes heures" with a schedule icon, as a composable
 * that is invoked for a lazy list item; clicking it only sets the shared showHoursState flag to
 * true.
 */
package com.renmefen.mobile.ui.interventions

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.components.KrmSecondaryButton

// Button that opens the hours entry.
internal class HoursButtonContent(
    private val showHoursState: androidx.compose.runtime.MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(itemScope: androidx.compose.foundation.lazy.LazyItemScope) {
        itemScope.apply {
        // This file only ever sets the flag to true, so the code holding showHoursState must reset
        // it.
        KrmSecondaryButton("Saisir mes heures", Modifier.padding(top = 8.dp), Icons.Filled.Schedule, onClick = { showHoursState.value = true })
        }
    }
}
