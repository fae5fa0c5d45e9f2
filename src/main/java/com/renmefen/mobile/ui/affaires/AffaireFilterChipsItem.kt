/*
 * Renders three chips that read and write a filter string held in a caller-owned MutableState.
 * Each chip shows as selected when the state equals its value, and sets the state to that value on
 * click, so anything reading the state recomposes after a tap.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.ui.components.KrmChip

internal class AffaireFilterChipsItem(private val filterState: MutableState<String>) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // The chips compare the stored keys "submitted" and "rejected", not their French
            // labels, so a label can be renamed without changing which value is written.
            KrmChip("À approuver", filterState.value == "submitted", onClick = { filterState.value = "submitted" })
            // An empty value means no filter.
            KrmChip("Toutes", filterState.value == "", onClick = { filterState.value = "" })
            KrmChip("Refusées", filterState.value == "rejected", onClick = { filterState.value = "rejected" })
        }
    }
}
