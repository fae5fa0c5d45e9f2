/*
 * Renders a card holding the reviewer's comment on a week: a fixed uppercase French label in gray,
 * a 4dp gap, then the comment text in darker body type.
 */
package com.renmefen.mobile.ui.timesheets

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.theme.KrmTheme

@Composable
@Suppress("FunctionNaming", "ktlint:standard:function-naming")
internal fun TimesheetWeekCommentCard(week: TsWeek) {
  KrmCard(modifier = Modifier.padding(horizontal = KrmTheme.spacing)) {
    Text(
      "COMMENTAIRE DU VALIDEUR",
      style = KrmTheme.labelFont,
      color = KrmTheme.Gray.g500,
    )
    Spacer(Modifier.height(4.dp))
    // A null reviewComment is shown as an empty string, so the card still appears with only its
    // label.
    Text(
      week.reviewComment.orEmpty(),
      style = KrmTheme.bodyFont,
      color = KrmTheme.Gray.g900,
    )
  }
}
