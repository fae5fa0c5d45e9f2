/*
 * Builds the bottom sheet that creates or edits one timesheet line for a single day. Every field
 * lives in a remembered MutableState, and on each recomposition tsEntryInput rebuilds a
 * TsEntryInput from those states. That input is checked against the server form schema through
 * TimesheetEntryForm, and the states are handed to TimesheetEntrySheetContent, which renders the
 * form. save validates locally first, then sends the line through the caller's suspend callback
 * and turns any failure back into field errors. applyPresence and applyRange copy a detected
 * presence's affaire and times into the fields, and detectPresences refreshes the day's presences.
 * The project picker, affaire picker and delete confirmation appear next to the sheet whenever
 * their boolean flags are set.
 */
package com.renmefen.mobile.ui.timesheets

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmModalBottomSheet
import com.renmefen.mobile.ui.components.KrmPickerRow
import com.renmefen.mobile.ui.forms.FieldErrorText
import com.renmefen.mobile.ui.forms.FormFieldErrors
import com.renmefen.mobile.ui.forms.ServerFormSchema
import com.renmefen.mobile.ui.forms.ServerFormSchemaStore
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary
import java.time.Duration
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Feuille d'ajout ou de modification d'une ligne de temps (formulaire `timesheet_entry`) :
 * type, projet et tâche, affaire et catégorie de MO, durée ou plage horaire, facturable,
 * présences détectées. [onSubmit] reçoit la ligne et l'id de la ligne modifiée (null en création).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TimesheetEntrySheet(
    target: EditTarget,
    opts: TsOptions,
    weekLocked: Boolean,
    onDismiss: () -> Unit,
    onSubmit: suspend (TsEntryInput, Long?) -> Unit,
    onIncomingConflictsChanged: (Boolean) -> Unit,
    error: String? = null,
    errorCause: Throwable? = null,
    interventionId: Long? = null,
    interventionLabel: String? = null,
    autoHoursWarning: String? = null,
    onDeleted: (TsWeek) -> Unit = {},
) {
    val store = LocalAuthStore.current
    // With no session the composable returns before emitting anything, so no sheet appears.
    val session = store.session ?: return
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // The repository is rebuilt only when the session object changes.
    val repository = remember(session) { TimesheetRepository(session) }
    val existing = (target as? EditTarget.Existing)?.entry
    // The date comes from the edited entry; otherwise the target is taken to be EditTarget.New and
    // its date is used.
    val date = existing?.date ?: (target as EditTarget.New).date
    val mode = if (existing == null) "create" else "update"
    // The cached schema is used first so the form can render at once. The effect below replaces it
    // only when load returns a non-null schema; a null result keeps whatever was cached, which may
    // itself be null.
    var schema by remember(session, mode) { mutableStateOf(ServerFormSchemaStore.cached(session, TimesheetEntryForm.FORM, mode)) }
    LaunchedEffect(session, mode) {
        ServerFormSchemaStore.load(session, TimesheetEntryForm.FORM, mode, store.hasCapability(TimesheetEntryForm.CAPABILITY))
            ?.let { schema = it }
    }
    // The bounds come from the current schema and options, so they update when the loaded schema
    // replaces the cached one.
    val minH = TimesheetEntryForm.minHours(schema, opts)
    val maxH = TimesheetEntryForm.maxHours(schema, opts)
    val timeFmt = remember { DateTimeFormatter.ofPattern("HH:mm") }
    // Only the first five characters are parsed, so "08:30:00" becomes 08:30. A null or
    // unparseable value gives null instead of throwing.
    fun time(s: String?): LocalTime? = s?.let { runCatching { LocalTime.parse(it.take(5)) }.getOrNull() }

    // The field states are keyed on target, so opening another line resets them. Their defaults
    // are read from the schema known at that moment; a schema that arrives later does not change
    // them.
    val entryType = remember(target) { mutableStateOf<String?>(existing?.entryType ?: TimesheetEntryForm.defaultType(schema, opts, false)) }
    val hours = remember(target) { mutableStateOf(existing?.hours ?: TimesheetEntryForm.defaultHours(schema, opts)) }
    val projectId = remember(target) { mutableStateOf(existing?.projectId) }
    val taskId = remember(target) { mutableStateOf(existing?.taskId) }
    val affaireId = remember(target) { mutableStateOf(existing?.affaireId) }
    val affaireMoCategoryId = remember(target) { mutableStateOf(existing?.affaireMoCategoryId) }
    val description = remember(target) { mutableStateOf(existing?.description.orEmpty()) }
    // Range mode starts on only for an existing line that already has a start time.
    val useRange = remember(target) { mutableStateOf(existing?.startTime != null) }
    val start = remember(target) { mutableStateOf(time(existing?.startTime)) }
    val end = remember(target) { mutableStateOf(time(existing?.endTime)) }
    val billable = remember(target) { mutableStateOf(existing?.isBillable ?: TimesheetEntryForm.defaultBillable(schema)) }
    val linkedPresenceId = remember(target) { mutableStateOf(existing?.presence?.id) }
    val presences = remember(target) { mutableStateOf<List<TsPresence>>(emptyList()) }
    // These states have no key, so errors, the busy flag and the picker flags survive a change of
    // target.
    val fieldErrs = remember { mutableStateOf<FormFieldErrors?>(null) }
    val formError = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val pickingProject = remember { mutableStateOf(false) }
    val pickingAffaire = remember { mutableStateOf(false) }
    // Holds the id of the last presence applied to the fields; matchedPresence skips that id so
    // the same presence is not offered twice.
    val autoAppliedFor = remember { mutableStateOf<Long?>(null) }
    val presencesEnabled = remember { mutableStateOf(true) }
    val detecting = remember { mutableStateOf(false) }
    val detectError = remember { mutableStateOf<String?>(null) }
    val rangeTouched = remember(target) { mutableStateOf(false) }
    val confirmDelete = remember { mutableStateOf(false) }

    // The input is rebuilt from the states on every recomposition, so isValid and watched always
    // reflect what is on screen.
    val input = tsEntryInput(
        date, timeFmt, interventionId, entryType, hours, projectId, taskId, affaireId, affaireMoCategoryId,
        description, useRange, start, end, billable, linkedPresenceId,
    )
    val watched = TimesheetEntryForm.values(input)
    // Field errors are recomputed whenever the caller's error cause changes; a null cause clears
    // them.
    LaunchedEffect(errorCause) { fieldErrs.value = errorCause?.let { FormFieldErrors.of(it, watched) } }
    // Les présences du jour sont lues en création pour proposer l'affaire détectée.
    LaunchedEffect(repository, date, existing) {
        // Presences are loaded only when creating. A failed load is ignored, which leaves the list
        // empty and presencesEnabled true.
        if (existing != null) return@LaunchedEffect
        runCatching { repository.presences(date) }.getOrNull()?.let {
            // A null enabled flag counts as enabled; only an explicit false disables presences.
            presencesEnabled.value = it.enabled != false
            presences.value = it.presences.orEmpty()
        }
    }
    // A presence stays on offer only if it is not rejected and no line is attached to it yet.
    val activePresences = presences.value.filter { !it.isRejected && it.timesheetEntryId == null }
    // Une plage saisie qui chevauche une présence déjà rattachée à une autre ligne.
    LaunchedEffect(presences.value) {
        // Reports true as soon as any presence is attached to a line other than this one. When
        // creating, existing?.id is null, so any attached presence counts.
        onIncomingConflictsChanged(presences.value.any { it.timesheetEntryId != null && it.timesheetEntryId != existing?.id })
    }
    val affaires = opts.affaires.orEmpty()
    val affaire = affaires.firstOrNull { it.id == affaireId.value }
    // The label falls back to the entry's stored target label only while an affaire is selected,
    // for example when its id is missing from opts.affaires.
    val affaireLabel = affaire?.display ?: existing?.targetLabel?.takeIf { affaireId.value != null }
    val project = opts.projects.firstOrNull { it.id == projectId.value }
    // Picks the first free presence on the selected affaire that has not just been applied. With
    // no affaire selected, nothing matches.
    val matchedPresence = activePresences.firstOrNull {
        affaireId.value != null && it.affaireId == affaireId.value && it.id != autoAppliedFor.value
    }
    // Submitting needs both no local issues and a schema that allows submission.
    val isValid = TimesheetEntryForm.issues(schema, opts, input).isEmpty() && TimesheetEntryForm.canSubmit(schema)

    KrmModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = KrmTheme.cardBackground,
    ) {
        // The content is built as an object holding every state and is invoked with the sheet's
        // content receiver.
        TimesheetEntrySheetContent(
            date, existing, interventionId, interventionLabel, autoHoursWarning, error, opts, project, affaires,
            affaireLabel, affaire, schema, activePresences, repository, scope, store, matchedPresence, weekLocked,
            isValid, timeFmt, watched, onSubmit, onDismiss, linkedPresenceId, entryType, presences, affaireId, hours,
            projectId, taskId, affaireMoCategoryId, description, useRange, start, end, billable, fieldErrs, formError,
            busy, krmPrimary, pickingProject, pickingAffaire, minH, autoAppliedFor, presencesEnabled, detecting,
            detectError, maxH, rangeTouched, context, confirmDelete,
        ).invoke(this)
    }

    if (pickingProject.value) {
        TsPickerDialog("Projet", opts.projects.map { it.id to it.display }, { pickingProject.value = false }) {
            // Picking a project clears the task, so a task chosen under the previous project is
            // not kept.
            projectId.value = it
            taskId.value = null
        }
    }
    if (pickingAffaire.value) {
        TsPickerDialog("Affaire", affaires.map { it.id to it.display }, { pickingAffaire.value = false }) {
            // Picking an affaire clears its MO category in the same way.
            affaireId.value = it
            affaireMoCategoryId.value = null
        }
    }
    // The confirmation can only show for an existing line, since deletion needs its id.
    if (confirmDelete.value && existing != null) {
        AlertDialog(
            onDismissRequest = { confirmDelete.value = false },
            title = { Text("Supprimer cette ligne ?") },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete.value = false
                    scope.launch {
                        try {
                            // deleteEntry returns the updated week, which is passed to onDeleted
                            // before the sheet closes. On failure the sheet stays open and the
                            // message goes to the form banner.
                            onDeleted(repository.deleteEntry(existing.id))
                            onDismiss()
                        } catch (e: Exception) {
                            formError.value = store.errorText(e)
                        }
                    }
                }) { Text("Supprimer", color = KrmTheme.danger) }
            },
            dismissButton = { TextButton(onClick = { confirmDelete.value = false }) { Text("Annuler") } },
        )
    }
}

/** La ligne telle que saisie dans la feuille. */
internal fun tsEntryInput(
    date: String,
    timeFmt: DateTimeFormatter,
    presetInterventionId: Long?,
    entryType: MutableState<String?>,
    hours: MutableState<Double>,
    projectId: MutableState<Long?>,
    taskId: MutableState<Long?>,
    affaireId: MutableState<Long?>,
    affaireMoCategoryId: MutableState<Long?>,
    description: MutableState<String>,
    useRange: MutableState<Boolean>,
    start: MutableState<LocalTime?>,
    end: MutableState<LocalTime?>,
    billable: MutableState<Boolean>,
    linkedPresenceId: MutableState<Long?>,
): TsEntryInput {
    // A null type becomes an empty string, and fields unrelated to the type are dropped. For
    // example, type "affaire" with a stale projectId of 12 sends a null projectId. Project, task
    // and billable are kept only for "project"; affaire and category only for "affaire". Times are
    // sent as "HH:mm" only in range mode, and a blank description becomes null.
    val type = entryType.value.orEmpty()
    return TsEntryInput(
        date = date,
        hours = hours.value,
        entryType = type,
        projectId = projectId.value.takeIf { type == "project" },
        taskId = taskId.value.takeIf { type == "project" },
        affaireId = affaireId.value.takeIf { type == "affaire" },
        affaireMoCategoryId = affaireMoCategoryId.value.takeIf { type == "affaire" },
        description = description.value.trim().ifBlank { null },
        startTime = start.value?.takeIf { useRange.value }?.format(timeFmt),
        endTime = end.value?.takeIf { useRange.value }?.format(timeFmt),
        isBillable = billable.value.takeIf { type == "project" },
        presenceId = linkedPresenceId.value,
        interventionId = presetInterventionId,
    )
}

/** Valide la ligne puis l'envoie par [onSave] ; les erreurs vont sous les champs ou dans le bandeau. */
internal fun save(
    scope: CoroutineScope,
    date: String,
    timeFmt: DateTimeFormatter,
    existing: TsEntry?,
    presetInterventionId: Long?,
    schema: ServerFormSchema?,
    options: TsOptions,
    watched: Map<String, Any?>,
    onSave: suspend (TsEntryInput, Long?) -> Unit,
    linkedPresenceId: MutableState<Long?>,
    entryType: MutableState<String?>,
    presences: MutableState<List<TsPresence>>,
    affaireId: MutableState<Long?>,
    hours: MutableState<Double>,
    projectId: MutableState<Long?>,
    taskId: MutableState<Long?>,
    affaireMoCategoryId: MutableState<Long?>,
    description: MutableState<String>,
    useRange: MutableState<Boolean>,
    start: MutableState<LocalTime?>,
    end: MutableState<LocalTime?>,
    billable: MutableState<Boolean>,
    fieldErrs: MutableState<FormFieldErrors?>,
    formError: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    // Calls made while a send is in progress are ignored.
    if (busy.value) return
    val input = tsEntryInput(
        date, timeFmt, presetInterventionId, entryType, hours, projectId, taskId, affaireId, affaireMoCategoryId,
        description, useRange, start, end, billable, linkedPresenceId,
    )
    // Local issues are shown under their fields and nothing is sent.
    val issues = TimesheetEntryForm.issues(schema, options, input)
    if (issues.isNotEmpty()) {
        fieldErrs.value = FormFieldErrors.local(issues, watched)
        return
    }
    // Errors from an earlier attempt are cleared before sending.
    fieldErrs.value = null
    formError.value = null
    scope.launch {
        busy.value = true
        try {
            // The body is shaped from the input by the schema. A null existing id means the line
            // is created rather than updated.
            onSave(TimesheetEntryForm.body(schema, input), existing?.id)
            // La présence rattachée n'est plus proposée.
            presences.value = presences.value.filter { it.id != linkedPresenceId.value }
        } catch (e: Exception) {
            // A failure fills both the per-field errors, matched against the watched values, and
            // the banner message.
            fieldErrs.value = FormFieldErrors.of(e, watched)
            formError.value = e.message
        }
        // busy is reset after either outcome, which unblocks the next save.
        busy.value = false
    }
}

/** Titre de section de la feuille. */
@Composable
internal fun SectionTitle(text: String) {
    Text(text.uppercase(), style = KrmTheme.labelFont, color = KrmTheme.Gray.g500)
}

/** Libellé d'un champ, marqué s'il est requis pour le type de ligne choisi. */
internal fun fieldLabel(schema: ServerFormSchema?, entryType: MutableState<String?>, key: String, fallback: String): String =
    TimesheetEntryForm.labelWithMark(schema, key, fallback, entryType.value.orEmpty())

/** Erreur serveur ou locale du champ [key]. */
@Composable
internal fun FieldError(watched: Map<String, Any?>, fieldErrs: MutableState<FormFieldErrors?>, key: String) =
    FieldErrorText(fieldErrs.value?.message(key, watched))

/** Liste déroulante : [options] associe chaque valeur à son libellé. */
@Composable
internal fun <T> KrmSelect(
    label: String,
    displayValue: String,
    options: List<Pair<T, String?>>,
    enabled: Boolean,
    onChange: (T) -> Unit,
) {
    // Each select keeps its own open flag; choosing an item closes the menu and then reports the
    // value. A null label shows as empty text.
    var open by remember { mutableStateOf(false) }
    Box {
        KrmPickerRow(label = label, value = displayValue, enabled = enabled, onClick = { open = true })
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            options.forEach { (value, text) ->
                DropdownMenuItem(text = { Text(text.orEmpty()) }, onClick = { open = false; onChange(value) })
            }
        }
    }
}

/** Choix d'un projet ou d'une affaire dans une liste. */
@Composable
private fun TsPickerDialog(title: String, items: List<Pair<Long, String>>, onDismiss: () -> Unit, onPick: (Long) -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            LazyColumn(Modifier.heightIn(max = 420.dp)) {
                // Items are keyed by id, so ids must be distinct, as LazyColumn requires unique
                // keys. A tap reports the id and then closes the dialog.
                items(items, key = { it.first }) { (id, text) ->
                    Text(
                        text,
                        Modifier.fillMaxWidth().clickable { onPick(id); onDismiss() }.padding(vertical = 10.dp),
                        style = KrmTheme.bodyFont,
                        color = KrmTheme.Gray.g900,
                    )
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Fermer") } },
    )
}

/** Bandeau d'une présence détectée, avec son action (« Utiliser », « Rétablir »). */
@Composable
internal fun PresenceBanner(label: String, meta: String, action: String, enabled: Boolean = true, onClick: () -> Unit) {
    KrmCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(label, style = KrmTheme.font(13, FontWeight.Medium), color = KrmTheme.Gray.g900)
                // The second line is left out when meta is blank.
                if (meta.isNotBlank()) Text(meta, style = KrmTheme.captionFont, color = KrmTheme.Gray.g500)
            }
            TextButton(onClick = onClick, enabled = enabled) { Text(action, color = krmPrimary, fontWeight = FontWeight.SemiBold) }
        }
    }
}

/** Reprend l'affaire (si [withAffaire]) et la plage d'une présence détectée, et rattache la ligne à elle. */
internal fun applyPresence(
    affaireId: MutableState<Long?>,
    affaireMoCategoryId: MutableState<Long?>,
    minH: Double,
    useRange: MutableState<Boolean>,
    start: MutableState<LocalTime?>,
    end: MutableState<LocalTime?>,
    hours: MutableState<Double>,
    linkedPresenceId: MutableState<Long?>,
    autoAppliedFor: MutableState<Long?>,
    presence: TsPresence,
    withAffaire: Boolean,
) {
    // Taking the affaire also clears the MO category. Without it, only the times and the link
    // change.
    if (withAffaire) {
        affaireId.value = presence.affaireId
        affaireMoCategoryId.value = null
    }
    applyRange(minH, useRange, start, end, hours, presence.arrivedAt, presence.leftAt)
    // The link and the applied id are set even when applyRange returned early on an unreadable
    // arrival time.
    linkedPresenceId.value = presence.id
    autoAppliedFor.value = presence.id
}

/** Pose la plage arrivée → départ (« HH:mm ») et la durée qui en découle, au moins [minH]. */
internal fun applyRange(
    minH: Double,
    useRange: MutableState<Boolean>,
    start: MutableState<LocalTime?>,
    end: MutableState<LocalTime?>,
    hours: MutableState<Double>,
    arrivedAt: String,
    leftAt: String?,
) {
    // If the arrival time cannot be parsed, nothing is changed.
    val a = runCatching { LocalTime.parse(arrivedAt.take(5)) }.getOrNull() ?: return
    // A null or unreadable departure leaves the range open: the end is null and the hours keep
    // their value.
    val l = leftAt?.let { runCatching { LocalTime.parse(it.take(5)) }.getOrNull() }
    useRange.value = true
    start.value = a
    end.value = l
    // For example, 08:15 → 12:45 is 270 minutes, which gives 4.5 hours, or 5.0 if minH is 5. A
    // departure before the arrival gives a negative duration, which is raised to minH.
    if (l != null) hours.value = (Duration.between(a, l).toMinutes() / 60.0).coerceAtLeast(minH)
}

/** Détecte sur place les présences du jour (rafraîchies par le serveur). */
internal fun detectPresences(
    repository: TimesheetRepository,
    scope: CoroutineScope,
    date: String,
    store: AuthStore,
    detecting: MutableState<Boolean>,
    detectError: MutableState<String?>,
    presencesEnabled: MutableState<Boolean>,
    presences: MutableState<List<TsPresence>>,
) {
    scope.launch {
        // The detecting flag covers the whole request, and the previous error is cleared first.
        detecting.value = true
        detectError.value = null
        try {
            val res = repository.detectPresences(date, true)
            presencesEnabled.value = res.enabled != false
            presences.value = res.presences.orEmpty()
        } catch (e: Exception) {
            // On failure, the current presence list and enabled flag are kept.
            detectError.value = store.errorText(e)
        }
        detecting.value = false
    }
}
