/*
 * Renders the week's primary send button. A tap only sets confirmSubmit to true, so the actual
 * submission waits on whatever code watches that state.
 */
package com.renmefen.mobile.ui.timesheets

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.padding
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.theme.KrmTheme

@Composable
@Suppress("FunctionNaming", "ktlint:standard:function-naming")
internal fun TimesheetWeekSubmitItem(
  week: TsWeek,
  confirmSubmit: MutableState<Boolean>,
) {
  // A rejected week is labelled as a resend ("Renvoyer") and any other week as a first submission.
  // The click handler is the same in both cases.
  KrmPrimaryButton(
    text = if (week.isRejected) "Renvoyer la semaine" else "Soumettre la semaine",
    modifier = Modifier.padding(horizontal = KrmTheme.spacing),
    icon = Icons.AutoMirrored.Filled.Send,
    onClick = { confirmSubmit.value = true },
  )
}
