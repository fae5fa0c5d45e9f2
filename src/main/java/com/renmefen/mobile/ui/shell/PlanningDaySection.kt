/*
 * Renders one day of the planning list as a label followed by a card that holds that day's
 * occurrences. The date is compared with today twice: once to add the "Aujourd'hui" prefix to the
 * label and once to pick the card's border color.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmSectionLabel
import com.renmefen.mobile.ui.theme.KrmTheme
import java.time.LocalDate

@Composable
internal fun LazyItemScope.PlanningDaySection(
    date: LocalDate,
    today: LocalDate,
    list: List<PlanningOccurrence>,
    primary: Color,
) {
    val head = PlanningLogic.dayTitle(date)
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The count argument is null when the list is empty, so an empty day shows no count, while
        // three occurrences pass "3".
        KrmSectionLabel(
            if (date == today) "Aujourd'hui · $head" else head,
            Modifier.padding(horizontal = 0.dp),
            list.size.takeIf { it > 0 }?.toString(),
        )
        // Today's card is outlined in the primary color.
        KrmCard(
            borderWidth = 0.dp,
            borderColor = if (date == today) primary.copy(alpha = 0.4f) else KrmTheme.border,
        ) {
            // An empty list still gets a card, and PlanningOccurrenceList fills it with its own
            // placeholder text.
            PlanningOccurrenceList(list = list, primary = primary)
        }
    }
}
