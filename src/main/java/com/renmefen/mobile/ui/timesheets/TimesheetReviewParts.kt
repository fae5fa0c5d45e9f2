/*
 * Provides the pieces of a week's review view and the two actions that act on it. The header,
 * summary, day cards and refusal notice only display a TsWeek. ReviewActions approves in the
 * caller's scope, stores a message in info and then reloads the week by id, while refusing only
 * raises the rejecting flag so the caller can ask for a reason. refreshWeek reloads the same week
 * for pull to refresh. All state is held in MutableState holders owned by the caller, which both
 * actions clear once their request ends.
 */
package com.renmefen.mobile.ui.timesheets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.components.KrmSecondaryButton
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Éléments de la revue d'une semaine (TimesheetReviewBoxContent).

/** Salarié et période de la semaine. */
@Composable
internal fun WeekHeader(w: TsWeek) {
    KrmCard(modifier = Modifier.padding(horizontal = KrmTheme.spacing)) {
        Text(w.userName ?: "Employé", style = KrmTheme.titleFont, color = KrmTheme.Gray.g900)
        Text("Semaine ${w.weekNumber} · ${fmtRange(w)}", style = KrmTheme.captionFont, color = KrmTheme.Gray.g500)
    }
}

/** Total, heures supplémentaires et statut. */
@Composable
internal fun WeekSummary(w: TsWeek) {
    // listOfNotNull drops the overtime part when it is zero, so only the total and status are
    // joined with " · ".
    Text(
        listOfNotNull(
            fmtHours(w.totalHours),
            w.overtimeHours.takeIf { it > 0.0 }?.let { fmtHours(it) + " sup." },
            w.statusLabel ?: w.status,
        ).joinToString(" · "),
        Modifier.padding(horizontal = KrmTheme.spacing),
        style = KrmTheme.font(14, FontWeight.SemiBold),
        color = KrmTheme.Gray.g700,
    )
}

/** Commentaire du valideur. */
@Composable
internal fun ReviewComment(comment: String) {
    Text(comment, Modifier.padding(horizontal = KrmTheme.spacing), style = KrmTheme.bodyFont, color = KrmTheme.Gray.g700)
}

/** Un jour et ses lignes. */
@Composable
internal fun DayCard(day: TsDay, w: TsWeek) {
    KrmCard(modifier = Modifier.padding(horizontal = KrmTheme.spacing)) {
        Row {
            Text(day.label, Modifier.weight(1f), style = KrmTheme.font(14, FontWeight.SemiBold), color = KrmTheme.Gray.g900)
            Text(fmtHours(day.hours), style = KrmTheme.captionFont, color = KrmTheme.Gray.g700)
        }
        // Each paid absence label gets its own caption line above the entries.
        PaidAbsenceLogic.labels(day.paidAbsences).forEach { Text(it, style = KrmTheme.captionFont, color = KrmTheme.Gray.g500) }
        day.entries.forEach { e ->
            Row(Modifier.padding(top = 4.dp)) {
                // The line label falls back through target label, label and description, then
                // "Ligne".
                Text(e.targetLabel ?: e.label ?: e.description ?: "Ligne", Modifier.weight(1f), style = KrmTheme.bodyFont, color = KrmTheme.Gray.g700)
                Text(fmtHours(e.hours), style = KrmTheme.captionFont, color = KrmTheme.Gray.g500)
            }
        }
    }
}

/** Avis de refus, avec le motif. */
@Composable
internal fun RejectedNotice(w: TsWeek) {
    // The reason is appended after " : " only when the review comment is not blank.
    Text(
        "Semaine refusée" + (w.reviewComment?.takeIf { it.isNotBlank() }?.let { " : $it" } ?: ""),
        Modifier.padding(horizontal = KrmTheme.spacing),
        style = KrmTheme.captionFont,
        color = KrmTheme.danger,
    )
}

/** Approuver ou refuser la semaine ; l'approbation recharge la semaine, le refus ouvre la saisie du motif. */
@Composable
internal fun ReviewActions(
    w: TsWeek,
    repo: TimesheetRepository,
    scope: CoroutineScope,
    weekId: Long,
    week: MutableState<TsWeek?>,
    store: AuthStore,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    info: MutableState<String?>,
    loading: MutableState<Boolean>,
    rejecting: MutableState<Boolean>,
) {
    Row(Modifier.padding(horizontal = KrmTheme.spacing), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        if (w.approveAllowed) {
            KrmPrimaryButton("Approuver", Modifier.weight(1f), loading = busy.value) {
                // A second tap while an approval is running is ignored.
                if (busy.value) return@KrmPrimaryButton
                scope.launch {
                    busy.value = true
                    error.value = null
                    try {
                        // The message is built from the approval result before the week is
                        // reloaded. If the reload fails, the message is kept, the error is shown,
                        // and the previous week stays on screen.
                        info.value = reviewMessage(true, repo.approveWeek(weekId))
                        week.value = repo.weekById(weekId)
                    } catch (e: Exception) {
                        error.value = store.errorText(e)
                    }
                    // loading and busy are cleared after success and after failure alike.
                    loading.value = false
                    busy.value = false
                }
            }
        }
        if (w.rejectAllowed) {
            // Refusing is disabled during an approval and only opens the reason input; nothing is
            // sent from here.
            KrmSecondaryButton("Refuser…", Modifier.weight(1f), enabled = !busy.value, accent = KrmTheme.danger) { rejecting.value = true }
        }
    }
}

/** Recharge la semaine [weekId] (tirer pour rafraîchir). */
internal suspend fun refreshWeek(
    refreshingState: MutableState<Boolean>,
    repo: TimesheetRepository,
    weekId: Long,
    store: AuthStore,
    error: MutableState<String?>,
    week: MutableState<TsWeek?>,
    loading: MutableState<Boolean>,
) {
    // The error is cleared only after a successful reload; on failure the old week stays. Both
    // flags are reset in either case.
    refreshingState.value = true
    try {
        week.value = repo.weekById(weekId)
        error.value = null
    } catch (e: Exception) {
        error.value = store.errorText(e)
    }
    loading.value = false
    refreshingState.value = false
}
