/*
 * Renders one block per time entry: a header row with user name and hours, a caption line, an
 * optional rejection reason, and a row holding the status badge and actions. Submit and approve
 * call submitTimeEntry and approveTimeEntry, passing the caller's shared busyId, error, banner,
 * filter, data and loading states. Reject, edit and delete only store the entry in the rejecting,
 * editing or confirmDeleteEntry state owned by the caller. While busyId matches an entry's id,
 * that entry's actions give way to a spinner.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmBadge
import com.renmefen.mobile.ui.components.KrmDivider
import com.renmefen.mobile.ui.documents.docFmtDate
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary
import com.renmefen.mobile.ui.timesheets.fmtHours

import kotlinx.coroutines.CoroutineScope

/** Card content listing an affaire's time entries, each with its status badge and workflow actions. */
@Composable
internal fun ColumnScope.TimeEntryRows(
    items: List<ATimeEntry>,
    repo: AffaireFieldRepository,
    scope: CoroutineScope,
    uuid: String,
    store: AuthStore,
    writeOn: Boolean,
    busyId: MutableState<Long?>,
    error: MutableState<String?>,
    banner: MutableState<String?>,
    filter: MutableState<String>,
    data: MutableState<ATimeEntries?>,
    loading: MutableState<Boolean>,
    rejecting: MutableState<ATimeEntry?>,
    editing: MutableState<ATimeEntry?>,
    confirmDeleteEntry: MutableState<ATimeEntry?>,
) {
    items.forEachIndexed { i, t ->
        Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 9.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(t.user?.name ?: "—", modifier = Modifier.weight(1f), style = KrmTheme.font(14, FontWeight.SemiBold), color = KrmTheme.Gray.g900, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // A null hours value is formatted as 0.0 rather than hidden.
                Text(fmtHours(t.hours ?: 0.0), style = KrmTheme.font(14, FontWeight.Bold), color = KrmTheme.Gray.g900)
            }
            // Null parts are dropped and a blank description is turned into null first. A null
            // isBillable reads as "non facturable", so a dated entry with a blank description and
            // unknown billing shows "date · non facturable".
            Text(
                listOfNotNull(docFmtDate(t.date), t.description?.takeIf { it.isNotBlank() }, if (t.isBillable == true) "facturable" else "non facturable").joinToString(" · "),
                style = KrmTheme.captionFont, color = KrmTheme.Gray.g500, maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
            // A blank rejection note shows nothing, the same as a null one.
            t.rejectionNote?.takeIf { it.isNotBlank() }?.let {
                Text("Motif du refus : $it", style = KrmTheme.font(11.5), color = KrmTheme.danger)
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                // Any status other than the three named ones gets the "draft" badge style. The
                // label falls back to the raw status text.
                KrmBadge(when (t.status) { "submitted" -> "submitted"; "approved" -> "approved"; "rejected" -> "rejected"; else -> "draft" }, t.statusLabel ?: t.status)
                if (busyId.value == t.id) {
                    CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 2.dp, color = krmPrimary)
                } else {
                    // A rejected entry is resubmitted with the same call, only labelled
                    // "Renvoyer".
                    if (t.submitAllowed) ActionLink(if (t.status == "rejected") "Renvoyer" else "Soumettre", krmPrimary) { submitTimeEntry(repo, scope, busyId, uuid, store, error, banner, filter, data, loading, t) }
                    if (t.approveAllowed) ActionLink("Approuver", KrmTheme.success) { approveTimeEntry(repo, scope, uuid, store, busyId, error, banner, filter, data, loading, t) }
                    if (t.rejectAllowed) ActionLink("Refuser", KrmTheme.danger) { rejecting.value = t }
                }
                // Edit and delete also need writeOn and are hidden while this entry is busy. They
                // show when invoiced is null or false, and only a true value hides them.
                if (busyId.value != t.id && writeOn && t.editAllowed && t.invoiced != true) {
                    ActionLink("Modifier") { editing.value = t }
                    ActionLink("Supprimer", KrmTheme.Gray.g500) { confirmDeleteEntry.value = t }
                }
            }
        }
        // Dividers go between entries only, so the last entry has none and an empty list draws
        // nothing.
        if (i < items.lastIndex) KrmDivider(indent = 14.dp)
    }
}
