/*
 * Draws one chip in a lazy list of compare pairs as a FilterChip, using a shared MutableState that
 * holds the chosen pair index. A click writes this item's index into that state. Every chip reads
 * the same state and is selected only when its own index matches, so with distinct indices at most
 * one chip shows as selected.
 */
package com.renmefen.mobile.ui.ged

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/**
 * Filter chip for one compare pair; selecting it stores its index in [pairIndexDelegate].
 */
@Suppress("ktlint:standard:function-naming")
internal class GedCompareChipItem(
    private val pairIndexDelegate: MutableState<Int>,
    private val labels: Map<Int, String>,
    private val pairs: List<GedComparePair>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Reading the state here makes this chip recompose whenever any chip changes the chosen
        // index.
        val pairIndex = pairIndexDelegate.value
        val selected = pairIndex == index
        // The click handler only depends on the item index.
        val onClick =
            remember(index) {
                { pairIndexDelegate.value = index }
            }
        FilterChip(
            selected = selected,
            onClick = onClick,
            label = { GedCompareChipLabel(labels, pairs, index)() },
            enabled = true,
            leadingIcon = null,
            trailingIcon = null,
            modifier = Modifier,
        )
    }
}
