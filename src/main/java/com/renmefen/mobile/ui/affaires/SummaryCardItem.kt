/*
 * Places the summary card as an item of the lazy list, with theme padding at the sides and 8 dp
 * below.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.theme.KrmTheme

/** Summary card over the shown rows. */
internal class SummaryCardItem(
    private val summary: ProfitSummary?,
    private val shown: List<ProfitRow>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // visibleCount is the size of shown, and a null summary is passed on unchanged.
        SummaryCard(
            summary = summary,
            visibleCount = shown.size,
            modifier = Modifier
                .padding(horizontal = KrmTheme.spacing)
                .padding(bottom = 8.dp),
        )
    }
}
