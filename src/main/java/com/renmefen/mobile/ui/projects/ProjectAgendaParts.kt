/*
 * Builds the pieces of a project's agenda: toggle chips for past items and logged time, a timezone
 * caption, an empty state, day headers, item rows, and two bottom sheets, one to create or edit an
 * event and one to view its attachments. The caller owns the selection holders. AgendaItemRow puts
 * an event into `opened`, editEvent moves that selection into `eventForm` after clearing `opened`,
 * and reloadAndClose clears `eventForm` before running the caller's reload. Each sheet calls the
 * project repository in a coroutine from rememberCoroutineScope. While the call runs it raises a
 * local busy flag, and on failure it shows the store's error text in a banner.
 */
package com.renmefen.mobile.ui.projects

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmEmptyState
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmModalBottomSheet
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.components.KrmSectionLabel
import com.renmefen.mobile.ui.components.KrmSoftChip
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.documents.docFmtDate
import com.renmefen.mobile.ui.ged.GedFile
import com.renmefen.mobile.ui.ged.GedRepository
import com.renmefen.mobile.ui.ged.GedViewerDialog
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.launch

/** Bascules de l'agenda : éléments passés, temps saisis. */
@Composable
internal fun AgendaHeader(showPast: MutableState<Boolean>, showTime: MutableState<Boolean>) {
    // Each chip flips its shared flag on tap. The caller reads the two flags to decide which items
    // to list.
    Row(Modifier.padding(horizontal = KrmTheme.spacing, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        KrmSoftChip("Passés", showPast.value, onClick = { showPast.value = !showPast.value })
        KrmSoftChip("Temps saisis", showTime.value, onClick = { showTime.value = !showTime.value })
    }
}

@Composable
internal fun AgendaTimezone(tz: String) {
    Text("Fuseau horaire : $tz", Modifier.padding(horizontal = KrmTheme.spacing), style = KrmTheme.captionFont, color = KrmTheme.Gray.g500)
}

/** Rien à venir ; propose les éléments passés s'il y en a. */
@Composable
internal fun AgendaEmpty(items: List<Pair<ProjectAgendaItem, String?>>, showPast: MutableState<Boolean>) {
    Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxWidth()) {
        KrmEmptyState("Rien à venir", "Aucun rendez-vous ni échéance à venir sur ce projet.")
        // The shortcut appears only when the list passed in is not empty and past items are still
        // hidden. Tapping it sets showPast to true, and the header chip can turn it off again.
        if (items.isNotEmpty() && !showPast.value) TextButton(onClick = { showPast.value = true }) { Text("Afficher les éléments passés") }
    }
}

@Composable
internal fun AgendaDayHeader(day: String?, today: String) {
    // A null day gives "Sans date". A day equal to the `today` string gives "Aujourd'hui". Any
    // other day is passed to docFmtDate, and the raw day string is shown when the formatter
    // returns null.
    KrmSectionLabel(if (day == null) "Sans date" else if (day == today) "Aujourd'hui" else docFmtDate(day) ?: day)
}

/** Ligne d'agenda ; un rendez-vous s'ouvre en détail. */
@Composable
internal fun AgendaItemRow(
    item: ProjectAgendaItem, p: ProjectDetail?, ag: ProjectAgenda, reload: () -> Unit,
    opened: MutableState<Triple<ProjectDetail?, ProjectAgenda, Pair<ProjectAgendaItem, () -> Unit>>?>,
) {
    // Only items whose type is "event" get a click handler. Every other type gets a null onClick,
    // so its card does not respond to taps.
    KrmCard(
        Modifier.padding(horizontal = KrmTheme.spacing, vertical = 4.dp),
        onClick = if (item.type == "event") { { opened.value = Triple(p, ag, item to reload) } } else null,
    ) {
        // An item with no title shows a dash.
        Text(item.title ?: "—", style = KrmTheme.font(15, FontWeight.SemiBold), color = KrmTheme.Gray.g900)
        Text(agendaSubtitle(item), style = KrmTheme.captionFont, color = KrmTheme.Gray.g500)
    }
}

/** Ferme le formulaire puis recharge la liste. */
internal fun reloadAndClose(reload: () -> Unit, eventForm: MutableState<Triple<ProjectAgenda, ProjectAgendaItem?, () -> Unit>?>) {
    // The form state is cleared before reload, so the sheet closes even if reload throws.
    eventForm.value = null
    reload()
}

/** Passe du détail d'un rendez-vous à son formulaire d'édition. */
internal fun editEvent(
    ag: ProjectAgenda, item: ProjectAgendaItem, reload: () -> Unit,
    opened: MutableState<Triple<ProjectDetail?, ProjectAgenda, Pair<ProjectAgendaItem, () -> Unit>>?>,
    eventForm: MutableState<Triple<ProjectAgenda, ProjectAgendaItem?, () -> Unit>?>,
) {
    // Clearing `opened` and then setting `eventForm` swaps the detail sheet for the edit form in
    // one step. The edit form keeps the same agenda and reload.
    opened.value = null
    eventForm.value = Triple(ag, item, reload)
}

/** Création ou modification d'un rendez-vous du projet. */
@Composable
internal fun ProjectEventSheet(
    repo: ProjectRepository?, uuid: String, ag: ProjectAgenda, existing: ProjectAgendaItem?,
    onDismiss: () -> Unit, onSaved: () -> Unit,
) {
    val store = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    // These holders are remembered without keys, so they are seeded from `existing` only once. If
    // `existing` changes while the sheet stays composed, the fields keep their earlier values.
    val title = remember { mutableStateOf(existing?.title ?: "") }
    // A stored timestamp is cut to its first 16 characters and its 'T' becomes a space. For
    // example, YYYY-MM-DDTHH:MM:SS becomes YYYY-MM-DD HH:MM, the format shown in the field label.
    val start = remember { mutableStateOf(existing?.startAt?.take(16)?.replace('T', ' ') ?: "") }
    val end = remember { mutableStateOf(existing?.endAt?.take(16)?.replace('T', ' ') ?: "") }
    val allDay = remember { mutableStateOf(existing?.allDay == true) }
    val location = remember { mutableStateOf(existing?.location ?: "") }
    val description = remember { mutableStateOf(existing?.description ?: "") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    KrmModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.fillMaxWidth().navigationBarsPadding().padding(KrmTheme.spacing), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(if (existing == null) "Nouveau rendez-vous" else "Modifier le rendez-vous", style = KrmTheme.headingFont)
            error.value?.let { KrmErrorBanner(it) }
            KrmTextField("Titre", title.value, { title.value = it })
            KrmTextField("Début (AAAA-MM-JJ HH:MM)", start.value, { start.value = it })
            KrmTextField("Fin (AAAA-MM-JJ HH:MM)", end.value, { end.value = it })
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(allDay.value, { allDay.value = it })
                Text("Toute la journée")
            }
            KrmTextField("Lieu", location.value, { location.value = it })
            KrmTextField("Description", description.value, { description.value = it }, singleLine = false)
            // With no repository the tap does nothing. The button is enabled only while the title
            // and start are non-blank and no save is running.
            KrmPrimaryButton("Enregistrer", onClick = {
                val r = repo ?: return@KrmPrimaryButton
                scope.launch {
                    busy.value = true
                    try {
                        // Text values are trimmed. A blank start, end, location or description is
                        // sent as null, while the title is always sent as a trimmed string.
                        val fields = mapOf(
                            "title" to title.value.trim(), "start_at" to start.value.trim().ifBlank { null },
                            "end_at" to end.value.trim().ifBlank { null }, "all_day" to allDay.value,
                            "location" to location.value.trim().ifBlank { null }, "description" to description.value.trim().ifBlank { null },
                        )
                        val id = existing?.eventId
                        // An item with an eventId is updated. An item without one, including a new
                        // event, goes through createAgendaEvent.
                        if (id != null) r.updateAgendaEvent(uuid, id, fields) else r.createAgendaEvent(uuid, fields)
                        // onSaved runs only after the repository call returns. On failure the
                        // sheet stays open and shows the error.
                        onSaved()
                    } catch (e: Exception) {
                        error.value = store.errorText(e)
                    }
                    // Reached after both success and failure, so the button is enabled again
                    // either way.
                    busy.value = false
                }
            }, enabled = title.value.isNotBlank() && start.value.isNotBlank() && !busy.value)
        }
    }
}

/** Détail d'un rendez-vous avec ses pièces jointes (ajout, retrait, aperçu). */
@Composable
internal fun ProjectEventDetailSheet(
    repo: ProjectRepository?, uuid: String, item: ProjectAgendaItem, canUpdate: Boolean, canAttach: Boolean,
    canDetach: Boolean, onEdit: () -> Unit, onDismiss: () -> Unit,
) {
    val store = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    // Without a session the function returns before drawing anything, so no sheet appears.
    val session = store.session ?: return
    // The file repository is rebuilt only when the session changes.
    val gedRepo = remember(session) { GedRepository(session) }
    val eventId = item.eventId
    // A null list means not loaded yet. Keying on `item` resets the list when a different item is
    // shown.
    val files = remember(item) { mutableStateOf<List<ProjectTaskMediaItem>?>(null) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val viewing = remember { mutableStateOf<GedFile?>(null) }
    // Runs again when repo or eventId changes. If either is missing it returns early and the list
    // stays null.
    LaunchedEffect(repo, eventId) {
        val r = repo ?: return@LaunchedEffect
        if (eventId == null) return@LaunchedEffect
        // If loading fails, files stays null and the error banner is shown.
        try { files.value = r.agendaAttachments(uuid, eventId) } catch (e: Exception) { error.value = store.errorText(e) }
    }
    KrmModalBottomSheet(onDismissRequest = onDismiss) {
        ProjectEventDetailSheetContent(
            item, onEdit, canUpdate, canAttach && eventId != null, canDetach && eventId != null, busy.value, error.value, files.value,
            onDetach = { f ->
                val r = repo
                val media = f.mediaUuid
                if (r != null && eventId != null && media != null) scope.launch {
                    busy.value = true
                    try {
                        r.deleteAgendaAttachment(uuid, eventId, media)
                        // After a successful delete, the file is removed from the local list
                        // instead of refetching. orEmpty turns a null list into an empty one
                        // first, and the minus operator drops the first element equal to `f`.
                        files.value = files.value.orEmpty() - f
                    } catch (e: Exception) {
                        error.value = store.errorText(e)
                    }
                    busy.value = false
                }
            },
            onAttach = { up ->
                val r = repo
                if (r != null && eventId != null) scope.launch {
                    busy.value = true
                    // A successful upload replaces the whole list with the one addAgendaAttachment
                    // returns.
                    try { files.value = r.addAgendaAttachment(uuid, eventId, up) } catch (e: Exception) { error.value = store.errorText(e) }
                    busy.value = false
                }
            },
            onError = { error.value = it },
            onView = { viewing.value = it },
            gedRepo = gedRepo,
        )
    }
    // The viewer is drawn outside the bottom sheet while `viewing` is set. Dismissing it clears
    // the state.
    viewing.value?.let { GedViewerDialog(file = it, onDismiss = { viewing.value = null }) }
}
