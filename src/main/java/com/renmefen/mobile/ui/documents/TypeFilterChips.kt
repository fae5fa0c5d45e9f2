/*
 * Shows a horizontally scrolling row of selectable chips, one per TYPE_FILTERS entry, with the
 * same padding and spacing as the status row but no counts. The caller owns type: a tap stores the
 * chip's code there, and the chip whose code equals type.value is drawn selected.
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

/** Фильтры по типу документа. */
@Composable
fun TypeFilterChips(type: MutableState<String>) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = KrmTheme.spacing)
            .padding(bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Assigning only on change means tapping the selected chip leaves type untouched instead
        // of toggling it off.
        TYPE_FILTERS.forEach { (code, label) ->
            KrmChip(label = label, selected = type.value == code, onClick = { if (type.value != code) type.value = code })
        }
    }
}
