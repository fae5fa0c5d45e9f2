/*
 * Builds the two agenda bottom sheets of an affaire: a form that creates or edits an event, and a
 * detail sheet that lists, adds and detaches attachments and deletes the event. The form keeps
 * each field in its own MutableState and hands the holders themselves to saveAffaireEvent. The
 * detail sheet loads attachments once per event id. File-picker and camera results both read the
 * bytes into a PickedFile, then pass it to eventSheetUpload, which checks it, calls the repository
 * and replaces the shared files list. Every failure goes through eventSheetFail into the error
 * state that the sheet displays.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmChip
import com.renmefen.mobile.ui.components.KrmDatePickerDialog
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmModalBottomSheet
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.components.KrmSecondaryButton
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.documents.docFmtDate
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary
import java.time.LocalDate
import java.time.ZoneId
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import com.renmefen.mobile.ui.components.CanRule
import com.renmefen.mobile.ui.ged.GedFile
import com.renmefen.mobile.ui.ged.GedRepository
import com.renmefen.mobile.ui.ged.GedViewerDialog
import kotlinx.coroutines.launch
import android.content.Context
import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.ApiException
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.UploadFile
import java.io.File
import kotlinx.coroutines.CoroutineScope

// Bottom sheet to create or edit an agenda event.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun EventFormSheet(
    uuid: String,
    ev: AEvent?,
    calendars: List<ACalendar>,
    zone: ZoneId,
    onDismiss: () -> Unit,
    onSaved: () -> Unit,
) {
    val store = LocalAuthStore.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The repository is rebuilt when the session changes and is null without a session; the null
    // is passed on to the save routine as is.
    val repo = remember(store.session) { store.session?.let { AffaireFieldRepository(it) } }

    // Valeurs initiales : événement existant → ses champs ; création → défauts.
    val initStart = remember(ev, zone) { localParts(ev?.startAt, zone) }
    val initEnd = remember(ev, zone) { localParts(ev?.endAt, zone) }
    // These remember calls have no key, so the fields keep the values of the first ev shown;
    // passing another ev to the same instance does not reset them. The holders are kept as
    // objects, not only as delegated vars, because saveAffaireEvent takes the holders.
    val titleState = remember { mutableStateOf(ev?.title ?: "") }
    var title by titleState
    // On creation the first calendar is preselected; with an empty list no calendar is selected.
    val calendarIdState = remember { mutableStateOf(ev?.calendarId ?: calendars.firstOrNull()?.id) }
    var calendarId by calendarIdState
    // The default date is tomorrow as an ISO string, because LocalDate.toString gives yyyy-MM-dd;
    // the same string form is given to the date picker as its initial value.
    val dateState = remember { mutableStateOf(initStart?.first ?: LocalDate.now().plusDays(1).toString()) }
    var date by dateState
    // Only an explicit true counts; a null allDay opens the form as a timed event.
    val allDayState = remember { mutableStateOf(ev?.allDay == true) }
    var allDay by allDayState
    val startState = remember { mutableStateOf(initStart?.second ?: "09:00") }
    var start by startState
    // The end time comes from endAt, not startAt, so an event that spans days keeps its own end
    // time.
    val endState = remember { mutableStateOf(initEnd?.second ?: "10:00") }
    var end by endState
    val locationState = remember { mutableStateOf(ev?.location ?: "") }
    var location by locationState
    val descriptionState = remember { mutableStateOf(ev?.description ?: "") }
    var description by descriptionState
    var picking by remember { mutableStateOf(false) }
    // busy and error are only read here; the save routine writes them through the holders.
    val busyState = remember { mutableStateOf(false) }
    val busy by busyState
    val errorState = remember { mutableStateOf<String?>(null) }
    val error by errorState

    // skipPartiallyExpanded opens the sheet fully instead of half height.
    KrmModalBottomSheet(onDismiss, rememberModalBottomSheetState(skipPartiallyExpanded = true), KrmTheme.pageBackground) {
        // imePadding lifts the form above the keyboard while a field is being typed in.
        Column(modifier = Modifier.fillMaxWidth().navigationBarsPadding().imePadding()) {
            Row(modifier = Modifier.fillMaxWidth().padding(start = KrmTheme.spacing, top = 6.dp, end = 8.dp, bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = if (ev == null) "Planifier un rendez-vous" else "Modifier le rendez-vous",
                    modifier = Modifier.weight(1f), style = KrmTheme.font(17, FontWeight.Bold), color = KrmTheme.Gray.g900,
                )
                IconButton(onClick = onDismiss) { Icon(Icons.Filled.Close, null) }
            }
            // The form is capped at 640dp and scrolls inside that height, so the header row with
            // the close button stays visible.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 640.dp)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = KrmTheme.spacing)
                    .padding(bottom = KrmTheme.spacing),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                error?.let { KrmErrorBanner(it) }

                KrmTextField(label = "Objet *", value = title, onValueChange = { title = it }, placeholder = "Ex. Réunion de chantier, visite client")

                // Choix de l'agenda.
                Text("AGENDA", style = KrmTheme.labelFont, color = KrmTheme.Gray.textMuted)
                // Chips scroll sideways instead of wrapping. Selection is a comparison of ids, so
                // no chip is highlighted when calendarId matches no calendar.
                Row(modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    calendars.forEach { c ->
                        val label = c.name ?: "Agenda"
                        KrmChip(label = label, selected = calendarId == c.id, onClick = { calendarId = c.id })
                    }
                }

                // Date (sélecteur calendaire KRM).
                Row(
                    modifier = Modifier.fillMaxWidth().clickable { picking = true }.padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Icon(Icons.Filled.CalendarMonth, null, modifier = Modifier.size(20.dp), tint = krmPrimary)
                    // When docFmtDate returns null, the raw date string is shown.
                    Text(docFmtDate(date) ?: date, style = KrmTheme.bodyFont, color = KrmTheme.Gray.g900)
                }

                // Toute la journée.
                Row(modifier = Modifier.fillMaxWidth().clickable { allDay = !allDay }, verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = allDay, onCheckedChange = { allDay = it })
                    Text("Toute la journée", style = KrmTheme.bodyFont, color = KrmTheme.Gray.g900)
                }

                // Hiding the time buttons for all-day events does not clear start and end; both
                // holders are still passed to the save routine.
                if (!allDay) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        KrmSecondaryButton(
                            text = "Début $start",
                            modifier = Modifier.weight(1f),
                            onClick = { pickTime(context, start) { start = it } },
                        )
                        KrmSecondaryButton(
                            text = "Fin $end",
                            modifier = Modifier.weight(1f),
                            onClick = { pickTime(context, end) { end = it } },
                        )
                    }
                }

                KrmTextField(label = "Lieu", value = location, onValueChange = { location = it }, placeholder = "Adresse du chantier, bureau…")
                KrmTextField(label = "Description", value = description, onValueChange = { description = it }, singleLine = false, minLines = 2)

                // The button is enabled only when the title is non-blank. Its label switches to
                // the saving text while busy is true.
                KrmPrimaryButton(
                    text = if (busy) "Enregistrement…" else if (ev == null) "Planifier" else "Enregistrer",
                    icon = Icons.Filled.Save,
                    loading = busy,
                    enabled = title.isNotBlank(),
                    onClick = {
                        saveAffaireEvent(repo, store, scope, calendarIdState, titleState, errorState, allDayState, endState, startState, zone, dateState, locationState, descriptionState, ev, uuid, onSaved, busyState)
                    },
                )
            }
        }
    }

    // The date picker is drawn outside the sheet. A null pick keeps the current date, and either
    // way the dialog closes.
    if (picking) {
        KrmDatePickerDialog(
            initial = date,
            onDismiss = { picking = false },
            onPicked = { v -> v?.let { date = it }; picking = false },
        )
    }
}

// Bottom sheet for one agenda event, together with its attachment picker, camera,
// viewer and confirmation dialogs.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun EventSheet(
    uuid: String, ev: AEvent, zone: ZoneId,
    onDismiss: () -> Unit,
    onEdit: (() -> Unit)? = null,
    onDeleted: () -> Unit,
) {
    val store = LocalAuthStore.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Both repositories are null without a session. A null repo leaves files unloaded and turns
    // upload, detach and delete into no-ops.
    val repo = remember(store.session) { store.session?.let { AffaireFieldRepository(it) } }
    val gedRepo = remember(store.session) { store.session?.let { GedRepository(it) } }
    // A null eventId means there are no attachments to load, and every action that needs the id
    // returns without doing anything.
    val eventId = ev.eventId
    // null means not loaded yet; a finished load always leaves a list, which is empty when there
    // is no id, the capability is off, or the load failed.
    val files = remember { mutableStateOf<List<AAttachment>?>(null) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val viewing = remember { mutableStateOf<GedFile?>(null) }
    val confirmDelete = remember { mutableStateOf(false) }
    val confirmDetach = remember { mutableStateOf<AAttachment?>(null) }
    val attachOn = store.hasCapabilityOrUnknown("affaires.agenda.attachments")
    val memo = AffaireCanMemo.get(uuid)
    // Each right is decided in layers. The event's own can map is checked first. Its fallback is
    // the memoised affaire rule, whose own fallback is the user's store permissions. The
    // attachment capability gates both attach and detach.
    val canAttach = attachOn && CanRule.resolve(ev.can, "attachments_add",
        CanRule.resolve(memo?.agendaAttachmentsAdd, store.can("affaires.create") || store.can("affaires.manage")))
    val canDetach = attachOn && CanRule.resolve(ev.can, "attachments_delete",
        CanRule.resolve(memo?.agendaAttachmentsDelete, store.can("affaires.delete") || store.can("affaires.manage")))
    // Delete is gated by its own capability and uses the same layers: the event's rule, then the
    // memo's agendaDelete, then agenda.delete.
    val canDelete = store.hasCapabilityOrUnknown("affaires.agenda.delete") &&
        CanRule.resolve(ev.can, "delete", CanRule.resolve(memo?.agendaDelete, store.can("agenda.delete")))

    // Keyed on eventId, so the list reloads when the sheet is shown for another event id; without
    // a repo the effect returns and files stays null.
    LaunchedEffect(eventId) {
        val r = repo
        if (r == null) {
            return@LaunchedEffect
        }
        if (eventId != null && attachOn) {
            try {
                files.value = r.eventAttachments(uuid, eventId)
            } catch (e: Exception) {
                // On failure the list is set to empty before the message is set.
                files.value = emptyList()
                e.eventSheetFail(store, error)
            }
        } else {
            files.value = emptyList()
        }
    }
    // The picker returns a Uri, or null when cancelled. The handler is rebuilt on each result with
    // the current state holders.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        scope.eventSheetOnPicked(context, eventId, error, files, busy, repo, uuid, store)(uri)
    }
    // Kept with rememberSaveable so the capture target outlives activity recreation while the
    // camera app is in front; the camera callback reads it to find the photo.
    val cameraFile = rememberSaveable { mutableStateOf<java.io.File?>(null) }
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        scope.eventSheetOnCameraResult(cameraFile, eventId, error, files, busy, repo, uuid, store)(ok)
    }

    val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    KrmModalBottomSheet(onDismissRequest = onDismiss, sheetState = state, containerColor = KrmTheme.pageBackground) {
        // Arguments are positional, so their order must follow EventSheetContent's parameter
        // order.
        EventSheetContent(
            ev, onDismiss, zone, attachOn, eventId,
            canAttach, onEdit, canDelete, error, busy, files, viewing, gedRepo, canDetach,
            confirmDetach, context, camera, picker, cameraFile, confirmDelete
        )
    }

    // The viewer is shown while viewing holds a file; closing it clears the state.
    viewing.value?.let { gf ->
        GedViewerDialog(
            file = gf,
            onDismiss = { viewing.value = null },
        )
    }
    // The dialog is closed first. The detach runs only when repo, eventId and the attachment's
    // mediaUuid are all present; otherwise the tap only closes the dialog.
    confirmDetach.value?.let { a ->
        AlertDialog(
            onDismissRequest = { confirmDetach.value = null },
            confirmButton = {
                TextButton(onClick = {
                    confirmDetach.value = null
                    val mu = a.mediaUuid
                    val id = eventId
                    val r = repo
                    if (r != null && id != null && mu != null) {
                        // removeAttachment runs in the sheet's composition scope, which is
                        // cancelled when EventSheet leaves composition.
                        scope.launch { removeAttachment(r, uuid, id, mu, busy, error, files, store) }
                    }
                }) { Text("Détacher") }
            },
            dismissButton = { TextButton(onClick = { confirmDetach.value = null }) { Text("Annuler") } },
            title = { Text("Détacher le fichier ?") },
            text = {
                Text(
                    "« ${a.name ?: "Fichier"} » est détaché du rendez-vous ; le fichier reste dans la GED.",
                    style = KrmTheme.bodyFont,
                )
            },
        )
    }
    if (confirmDelete.value) {
        AlertDialog(
            onDismissRequest = { confirmDelete.value = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete.value = false
                    val r = repo
                    val id = eventId
                    if (r != null && id != null) {
                        // deleteEventSheetEvent receives onDeleted together with busy and error.
                        scope.launch { deleteEventSheetEvent(r, uuid, id, onDeleted, busy, error, store) }
                    }
                }) { Text("Supprimer") }
            },
            dismissButton = { TextButton(onClick = { confirmDelete.value = false }) { Text("Annuler") } },
            title = { Text("Supprimer le rendez-vous ?") },
            text = {
                Text(
                    "« ${ev.title ?: "Rendez-vous"} » part à la corbeille de l'agenda.",
                    style = KrmTheme.bodyFont,
                )
            },
        )
    }
}

// State accessors of the event sheet.
private fun MutableState<List<AAttachment>?>.eventSheetFiles(): List<AAttachment>? = value

/**
 * The getters are private to this file, while the setters are public.
 */
fun MutableState<List<AAttachment>?>.setEventSheetFiles(next: List<AAttachment>) {
    value = next
}

private fun MutableState<Boolean>.eventSheetBusy(): Boolean = value

fun MutableState<Boolean>.setEventSheetBusy(next: Boolean) {
    value = next
}

private fun MutableState<String?>.eventSheetError(): String? = value

fun MutableState<String?>.setEventSheetError(next: String?) {
    value = next
}

private fun MutableState<GedFile?>.eventSheetViewing(): GedFile? = value

fun MutableState<GedFile?>.setEventSheetViewing(next: GedFile?) {
    value = next
}

private fun MutableState<Boolean>.eventSheetConfirmDelete(): Boolean = value

fun MutableState<Boolean>.setEventSheetConfirmDelete(next: Boolean) {
    value = next
}

private fun MutableState<AAttachment?>.eventSheetConfirmDetach(): AAttachment? = value

fun MutableState<AAttachment?>.setEventSheetConfirmDetach(next: AAttachment?) {
    value = next
}

/**
 * A missing server route gets a fixed message; any other exception is turned into text by
 * store.errorText.
 */
internal fun Exception.eventSheetFail(store: AuthStore, error: MutableState<String?>) {
    error.setEventSheetError(
        if (this is ApiException && isRouteMissing) {
            "Cette fonction n'est pas encore disponible sur votre serveur KRM."
        } else {
            store.errorText(this)
        },
    )
}

/**
 * The order of checks matters. A missing repo or id returns silently, with no message. A null
 * picked file means the read failed and sets "Fichier illisible.". The size check runs before any
 * coroutine starts.
 */
internal fun CoroutineScope.eventSheetUpload(
    repo: AffaireFieldRepository?,
    eventId: Long?,
    uuid: String,
    picked: PickedFile?,
    files: MutableState<List<AAttachment>?>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    store: AuthStore,
) {
    val r = repo ?: return
    val id = eventId ?: return
    val p = picked ?: run {
        error.setEventSheetError("Fichier illisible.")
        return
    }
    // The limit is 10 × 1024 × 1024 = 10,485,760 bytes. A file of exactly that size is uploaded,
    // and one byte more is rejected.
    if (p.bytes.size > 10 * 1024 * 1024) {
        error.setEventSheetError("Fichier trop lourd (10 Mo maximum).")
        return
    }
    // busy is set and any old error is cleared before the request. The list returned by
    // addEventAttachment replaces the whole files list, not just one entry.
    launch {
        busy.setEventSheetBusy(true)
        error.setEventSheetError(null)
        try {
            val created = r.addEventAttachment(uuid, id, UploadFile("file", p.name, p.bytes, p.mime))
            files.setEventSheetFiles(created)
        } catch (ex: Exception) {
            ex.eventSheetFail(store, error)
        }
        // Reached after both success and a caught failure, so the button leaves its loading state
        // either way.
        busy.setEventSheetBusy(false)
    }
}

/**
 * The function returns the result handler instead of acting at once. A null Uri, as on cancel,
 * does nothing.
 */
internal fun CoroutineScope.eventSheetOnPicked(
    context: Context,
    eventId: Long?,
    error: MutableState<String?>,
    files: MutableState<List<AAttachment>?>,
    busy: MutableState<Boolean>,
    repo: AffaireFieldRepository?,
    uuid: String,
    store: AuthStore,
): (Uri?) -> Unit = { uri ->
    if (uri != null) {
        launch {
            val picked = readPickedFile(context, uri)
            // Inside launch, plain this is the child coroutine. The qualified receiver calls the
            // upload on the outer scope, which starts a separate coroutine of its own.
            this@eventSheetOnPicked.eventSheetUpload(repo, eventId, uuid, picked, files, busy, error, store)
        }
    }
}

internal fun CoroutineScope.eventSheetOnCameraResult(
    cameraFile: MutableState<File?>,
    eventId: Long?,
    error: MutableState<String?>,
    files: MutableState<List<AAttachment>?>,
    busy: MutableState<Boolean>,
    repo: AffaireFieldRepository?,
    uuid: String,
    store: AuthStore,
): (Boolean) -> Unit = { ok ->
    val taken = cameraFile.eventSheetCameraFile()
    if (ok && taken != null) {
        // The photo is read only when the camera reports success and a target file is set.
        launch {
            // A failed read becomes null, so eventSheetUpload reports "Fichier illisible."; the
            // MIME type is always image/jpeg.
            val picked = runCatching { PickedFile(taken.name, taken.readBytes(), "image/jpeg") }.getOrNull()
            // The temp file is deleted as soon as its bytes are in memory, before the upload, so a
            // failed upload does not leave it on disk.
            taken.delete()
            this@eventSheetOnCameraResult.eventSheetUpload(repo, eventId, uuid, picked, files, busy, error, store)
        }
    } else {
        // On cancel or failure, any target file is removed too, so no empty capture file stays
        // behind.
        taken?.delete()
    }
}

private fun MutableState<File?>.eventSheetCameraFile(): File? = value

fun MutableState<File?>.setEventSheetCameraFile(next: File?) {
    value = next
}
