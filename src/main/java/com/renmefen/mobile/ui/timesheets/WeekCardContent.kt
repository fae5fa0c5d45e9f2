/*
 * Builds the card text for one team week, then its action buttons. Name, week range, hours,
 * submission time and status each get a line, and a line is skipped when its data is absent.
 * Buttons appear only when the week allows approve or reject. Both buttons read busyId: when it
 * equals this week's id, approve shows loading and reject is disabled. ApproveWeekAction gets the
 * shared state holders it may update, while RejectWeekAction gets only the week and rejecting.
 */
package com.renmefen.mobile.ui.timesheets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.components.KrmSecondaryButton
import com.renmefen.mobile.ui.theme.KrmTheme

import kotlinx.coroutines.CoroutineScope

/** Card body for one team week in the manager inbox, with approve / reject actions. */
@Composable
internal fun ColumnScope.WeekCardContent(
  w: TeamWeekDto,
  scope: CoroutineScope,
  repo: TimesheetRepository,
  wave2: Boolean,
  store: AuthStore,
  busyId: MutableState<Long?>,
  info: MutableState<String?>,
  error: MutableState<String?>,
  presences: MutableState<List<TeamPresenceDto>>,
  weekStatus: MutableState<String?>,
  weeks: MutableState<List<TeamWeekDto>>,
  loading: MutableState<Boolean>,
  rejecting: MutableState<TeamWeekDto?>,
) {
  Text(
    text = w.userName ?: "Employ\u00e9",
    color = KrmTheme.Gray.g900,
    style = KrmTheme.font(size = 14, weight = FontWeight.SemiBold),
  )
  Text(
    text = "Semaine " + (w.weekNumber ?: "?") + " \u00b7 " + fmtDate(w.weekStart) + " \u2192 " + fmtDate(w.weekEnd),
    color = KrmTheme.Gray.g600,
    style = KrmTheme.captionFont,
  )
  // Null hours count as 0.0. Overtime is appended only when it is above zero, so overtimeHours is
  // non-null wherever the !! runs.
  Text(
    text = fmtHours(w.totalHours ?: 0.0) + (if ((w.overtimeHours ?: 0.0) > 0.0) " \u00b7 " + fmtHours(w.overtimeHours!!) + " sup." else ""),
    color = KrmTheme.Gray.g500,
    style = KrmTheme.captionFont,
  )
  // Prefers the ISO timestamp and treats a blank value like null, so no submitted line appears in
  // that case.
  val submittedAt = w.submittedAtIso ?: w.submittedAt
  val submitted = submittedAt?.takeIf { !it.isBlank() }
  if (submitted != null) {
    Text(
      text = "Soumise le " + fmtDateTimeShort(submitted),
      color = KrmTheme.Gray.textMuted,
      style = KrmTheme.captionFont,
    )
  }
  // The status line shows only for statuses other than null and "submitted". Example: status
  // "approved", no label, entriesCount 5 and a blank comment give "approved · 5 ligne(s)".
  if (w.status == null || w.status == "submitted") {
  } else {
    Text(
      text = listOfNotNull(w.statusLabel ?: w.status, w.entriesCount?.toString()?.let { it + " ligne(s)" }, w.reviewComment?.takeIf { !it.isBlank() }).joinToString(" \u00b7 "),
      color = KrmTheme.Gray.g500,
      style = KrmTheme.captionFont,
    )
  }
  if (w.approveAllowed || w.rejectAllowed) {
    Spacer(modifier = Modifier.height(8.dp))
    Row(
      horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      if (w.approveAllowed) {
        // busyId matches this week while its approval runs, which drives the spinner here and
        // disables reject below.
        val approving = busyId.value == w.id
        KrmPrimaryButton(
          text = "Approuver",
          modifier = Modifier.weight(1F),
          loading = approving,
          onClick = remember(scope, repo, wave2, store, w) {
            ApproveWeekAction(
              w = w,
              repo = repo,
              info = info,
              scope = scope,
              busyId = busyId,
              store = store,
              wave2 = wave2,
              error = error,
              presences = presences,
              weekStatus = weekStatus,
              weeks = weeks,
              loading = loading,
            )
          },
        )
      }
      if (w.rejectAllowed) {
        val approving = busyId.value == w.id
        KrmSecondaryButton(
          text = "Refuser\u2026",
          modifier = Modifier.weight(1F),
          enabled = !approving,
          onClick = remember(w) { RejectWeekAction(w, rejecting) },
        )
      }
    }
  }
}
