/*
 * Wraps the inspection summary in a KrmCard for use as a lazy-list item, passing the counts,
 * colour, detail, navigation controller and shared results state straight through to
 * InspectionDetailCardContent.
 */
package com.renmefen.mobile.ui.maintenance

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavController
import com.renmefen.mobile.ui.components.KrmCard

internal class InspectionSummarySection(
    private val total: Int,
    private val answered: Int,
    private val nonConform: Int,
    private val primary: Color,
    private val detail: InspectionDetailDto,
    private val nav: NavController,
    private val results: MutableState<List<InspectionResultDto>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        KrmCard {
            // The shared MutableState itself is passed, so the card works on the same results list
            // that the photo and save handlers replace.
            InspectionDetailCardContent(
                total = total,
                answered = answered,
                nonConform = nonConform,
                primary = primary,
                dto = detail,
                nav = nav,
                resultsState = results,
            )
        }
    }
}
