/*
 * Shows one week of timesheet hours and lets the user move between weeks, accept or ignore
 * detected presences, add or edit entries and submit the week. TimesheetWeekScreen owns every
 * piece of mutable state and hands the same MutableState objects to the body and the helpers, so a
 * write from any of them recomposes the screen. A LaunchedEffect keyed on the repository and
 * cursorDate calls loadTimesheetWeek, which fills week and suggestions. The arrow buttons only
 * rewrite cursorDate, and that change restarts the effect. Dialogs and sheets open when their
 * nullable state or flag is set and close when it is cleared. Accepting a presence and saving or
 * deleting an entry replace week.value with the TsWeek they return.
 */
package com.renmefen.mobile.ui.timesheets

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.components.KrmSecondaryButton
import com.renmefen.mobile.ui.components.KrmScaffold
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary
import java.time.LocalDate
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Ma semaine : heures par jour, présences détectées (accepter ou ignorer), saisie des lignes
 * et envoi de la semaine. [date] ouvre la semaine qui contient ce jour (null : semaine courante).
 */
@Composable
fun TimesheetWeekScreen(nav: NavController, date: String?) {
    val store = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    // The repository is rebuilt only when the session changes. With no session it is null: nothing
    // loads, and the actions shown here return early.
    val repo = remember(store.session) { store.session?.let { TimesheetRepository(it) } }
    // The week stays null until the first load succeeds. Because loading starts true, the body
    // shows a spinner instead of an empty list.
    val week = remember { mutableStateOf<TsWeek?>(null) }
    val loading = remember { mutableStateOf(true) }
    val refreshing = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Seeded from the date argument and reset whenever that argument changes. Null asks the
    // repository for the current week. The arrow buttons write ISO dates into it.
    val cursorDate = remember(date) { mutableStateOf(date) }
    val suggestions = remember { mutableStateOf<List<TsSuggestion>>(emptyList()) }
    val detecting = remember { mutableStateOf(false) }
    val detectInfo = remember { mutableStateOf<String?>(null) }
    // accepting and rejecting hold the suggestion whose sheet or dialog is open. Null means it is
    // closed.
    val accepting = remember { mutableStateOf<TsSuggestion?>(null) }
    val rejecting = remember { mutableStateOf<TsSuggestion?>(null) }
    // Options are fetched on the first edit() and then kept for as long as the screen is composed.
    val options = remember { mutableStateOf<TsOptions?>(null) }
    val optionsError = remember { mutableStateOf<String?>(null) }
    val editingError = remember { mutableStateOf<String?>(null) }
    // Message and cause of the last failed save, shown inside the entry sheet. Dismissing the
    // sheet clears both.
    val editingCause = remember { mutableStateOf<Throwable?>(null) }
    val editing = remember { mutableStateOf<EditTarget?>(null) }
    val confirmSubmit = remember { mutableStateOf(false) }

    // Changing either key cancels the running load and starts a new one, so moving to another week
    // is just a state write. loading is never set back to true, so the previous week stays visible
    // while the next one loads.
    LaunchedEffect(repo, cursorDate.value) {
        repo?.let { loadTimesheetWeek(it, store, error, cursorDate, week, loading, suggestions) }
    }

    KrmScaffold(
        "Mes heures",
        onBack = if (date != null) ({ nav.popBackStack() }) else null,
        actions = {
            IconButton(onClick = { nav.navigate("timesheets/history") }) {
                Icon(Icons.Filled.History, contentDescription = "Historique")
            }
        },
        content = { padding ->
            TimesheetWeekScaffoldContent(
                scope, repo, store, refreshing, error, cursorDate, week, loading, suggestions, krmPrimary, nav,
                detecting, detectInfo, accepting, rejecting, options, optionsError, editingError, editingCause,
                editing, confirmSubmit,
            )(padding)
        },
    )

    // Acceptation d'une présence détectée : la ligne s'ajoute à la semaine renvoyée par le serveur.
    accepting.value?.let { s ->
        TimesheetSuggestionAcceptSheet(
            suggestion = s,
            onDismiss = { accepting.value = null },
            onConfirm = { hours, description ->
                val r = repo ?: return@TimesheetSuggestionAcceptSheet
                try {
                    // A blank description is sent as null rather than as an empty or whitespace
                    // string.
                    week.value = r.acceptSuggestion(s.id, hours, description.ifBlank { null })
                    // The accepted suggestion is dropped locally instead of being fetched again.
                    suggestions.value = suggestions.value.filter { it.id != s.id }
                    // The sheet closes only on success. On failure it stays open, and the message
                    // goes to the screen-level banner.
                    accepting.value = null
                } catch (e: Exception) {
                    error.value = store.errorText(e)
                }
            },
        )
    }
    // The confirm button is built by RejectSuggestionButton, which receives the state it needs to
    // close the dialog and update the list.
    rejecting.value?.let { s ->
        AlertDialog(
            onDismissRequest = { rejecting.value = null },
            title = { Text("Ignorer cette présence ?") },
            text = { Text(s.title + " · " + s.dayLabel) },
            confirmButton = { RejectSuggestionButton(scope, repo, s, store, rejecting, suggestions, error)() },
            dismissButton = { TextButton(onClick = { rejecting.value = null }) { Text("Annuler") } },
        )
    }
    // The flag is cleared before the submission is launched, so the dialog closes at once. The
    // work then runs in the screen's coroutine scope.
    if (confirmSubmit.value) {
        AlertDialog(
            onDismissRequest = { confirmSubmit.value = false },
            title = { Text("Soumettre la semaine ?") },
            text = { Text("La semaine sera envoyée à votre responsable pour validation.") },
            confirmButton = {
                TextButton(onClick = {
                    confirmSubmit.value = false
                    scope.launch(block = SubmitTimesheetWeek(repo, store, week, error))
                }) { Text("Soumettre") }
            },
            dismissButton = { TextButton(onClick = { confirmSubmit.value = false }) { Text("Annuler") } },
        )
    }
    // The entry sheet needs both a target and the options. edit() sets the target only once
    // options exist.
    val target = editing.value
    val opts = options.value
    if (target != null && opts != null) {
        // Read-only is true only for a loaded week that is not editable. While the week is null,
        // this evaluates to false.
        TimesheetEntrySheet(
            target = target,
            opts = opts,
            week.value?.editable == false,
            onDismiss = { editing.value = null; editingError.value = null; editingCause.value = null },
            onSubmit = { input, existingId ->
                try {
                    // On success the returned week replaces the shown one and the sheet closes. On
                    // failure the sheet stays open with the message and its cause.
                    week.value = SaveTimesheetEntry(existingId, repo, input).invoke()
                    editing.value = null
                } catch (e: Exception) {
                    editingError.value = store.errorText(e)
                    editingCause.value = e
                }
            },
            onIncomingConflictsChanged = {},
            error = editingError.value,
            errorCause = editingCause.value,
            onDeleted = { week.value = it },
        )
    }
}

/** Charge la semaine de [cursorDate] et ses présences détectées ; l'erreur va dans [error]. */
internal suspend fun loadTimesheetWeek(
    repo: TimesheetRepository,
    store: AuthStore,
    error: MutableState<String?>,
    cursorDate: MutableState<String?>,
    week: MutableState<TsWeek?>,
    loading: MutableState<Boolean>,
    suggestions: MutableState<List<TsSuggestion>>,
) {
    // Clearing the error first removes a stale message left by the previous week or the previous
    // attempt.
    error.value = null
    try {
        // cursorDate is read at call time, so a reload started by detection fetches whatever week
        // the cursor points to now.
        val w = repo.week(cursorDate.value)
        week.value = w
        // Les suggestions sont un complément : leur échec ne masque pas la semaine.
        suggestions.value = runCatching { repo.suggestions(w.weekStart).suggestions }.getOrNull().orEmpty()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        error.value = store.errorText(e)
    }
    // Reached after success or failure, but not after cancellation. In that case the newer load
    // that replaced this one clears loading.
    loading.value = false
}

/** Corps de la semaine : navigation, jours et lignes, présences détectées, commentaire, envoi. */
@Composable
internal fun TimesheetWeekBody(
    scope: CoroutineScope,
    repo: TimesheetRepository?,
    store: AuthStore,
    primary: Color,
    week: MutableState<TsWeek?>,
    error: MutableState<String?>,
    cursorDate: MutableState<String?>,
    loading: MutableState<Boolean>,
    suggestions: MutableState<List<TsSuggestion>>,
    detecting: MutableState<Boolean>,
    detectInfo: MutableState<String?>,
    accepting: MutableState<TsSuggestion?>,
    rejecting: MutableState<TsSuggestion?>,
    options: MutableState<TsOptions?>,
    optionsError: MutableState<String?>,
    editing: MutableState<EditTarget?>,
    confirmSubmit: MutableState<Boolean>,
) {
    // The spinner shows only before any week exists. Later reloads keep the current week on
    // screen.
    val w = week.value
    if (w == null && loading.value) {
        KrmLoading(Modifier.fillMaxSize())
        return
    }
    /** Ouvre la feuille de saisie, une fois les options chargées. */
    fun edit(target: EditTarget) {
        val r = repo ?: return
        if (options.value != null) { editing.value = target; return }
        scope.launch {
            optionsError.value = null
            try {
                options.value = r.options()
                editing.value = target
            } catch (e: Exception) {
                optionsError.value = store.errorText(e)
            }
        }
    }
    LazyColumn(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The header is added before the null check, so it receives null when the first load
        // failed.
        item { TimesheetWeekHeaderItem(w) }
        // Each non-null message gets its own banner. Both can show at once.
        listOfNotNull(error.value, optionsError.value).forEach { msg ->
            item { KrmErrorBanner(msg, Modifier.padding(horizontal = KrmTheme.spacing)) }
        }
        // Without a week, only the header and the banners are listed.
        if (w == null) return@LazyColumn
        item {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = KrmTheme.spacing),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The previous and next weeks are computed from the server's weekStart.
                // LocalDate.toString gives the ISO yyyy-MM-dd form that cursorDate passes to
                // repo.week.
                IconButton(onClick = { cursorDate.value = LocalDate.parse(w.weekStart).minusWeeks(1).toString() }) {
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = "Semaine précédente")
                }
                // The label falls back to the raw status. The overtime part is appended only when
                // it is above zero.
                Text(
                    (w.statusLabel ?: w.status) + " · " + fmtHours(w.totalHours) +
                        (if (w.overtimeHours > 0.0) " · " + fmtHours(w.overtimeHours) + " sup." else ""),
                    Modifier.weight(1f),
                    style = KrmTheme.font(14, FontWeight.SemiBold),
                    color = KrmTheme.Gray.g900,
                )
                IconButton(onClick = { cursorDate.value = LocalDate.parse(w.weekStart).plusWeeks(1).toString() }) {
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = "Semaine suivante")
                }
            }
        }
        // The banner also shows on a locked week; it receives locked so it can disable the
        // actions.
        if (suggestions.value.isNotEmpty()) {
            item {
                TimesheetSuggestionsBanner(
                    suggestions.value,
                    locked = !w.editable,
                    onAccept = { accepting.value = it },
                    onReject = { rejecting.value = it },
                )
            }
        }
        // Detection is offered only while the week is editable.
        if (w.editable) {
            item {
                KrmSecondaryButton(
                    if (detecting.value) "Détection…" else "Détecter mes présences",
                    modifier = Modifier.padding(horizontal = KrmTheme.spacing),
                    icon = Icons.Filled.MyLocation,
                    onClick = {
                        val r = repo ?: return@KrmSecondaryButton
                        if (detecting.value) return@KrmSecondaryButton
                        scope.launch {
                            detecting.value = true
                            detectInfo.value = null
                            try {
                                val res = r.refreshWeekPresences(w.weekId)
                                // Only enabled == false counts as disabled, so a null enabled
                                // value still reports a count. A null detected value is shown as
                                // 0.
                                detectInfo.value = if (res.enabled == false) "Détection des présences désactivée."
                                else "${res.detected ?: 0} présence(s) détectée(s)"
                                // The week and its suggestions are reloaded, so newly detected
                                // presences appear in the banner.
                                loadTimesheetWeek(r, store, error, cursorDate, week, loading, suggestions)
                            } catch (e: Exception) {
                                error.value = store.errorText(e)
                            }
                            // Reset after both success and a caught failure.
                            detecting.value = false
                        }
                    },
                )
            }
        }
        detectInfo.value?.let { info ->
            item {
                Text(info, Modifier.padding(horizontal = KrmTheme.spacing), style = KrmTheme.captionFont, color = KrmTheme.Gray.g500)
            }
        }
        // Rows are keyed by date, so each day keeps its identity across reloads.
        items(w.days, key = { it.date }) { d ->
            KrmCard(modifier = Modifier.padding(horizontal = KrmTheme.spacing)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        d.label,
                        Modifier.weight(1f),
                        style = KrmTheme.font(14, FontWeight.SemiBold),
                        color = if (d.isToday) primary else KrmTheme.Gray.g900,
                    )
                    Text(fmtHours(d.hours), style = KrmTheme.font(14, FontWeight.SemiBold), color = KrmTheme.Gray.g700)
                    // New lines can be added only to an editable week.
                    if (w.editable) {
                        IconButton(onClick = { edit(EditTarget.New(d.date)) }) {
                            Icon(Icons.Filled.Add, contentDescription = "Ajouter une ligne", tint = primary)
                        }
                    }
                }
                d.paidAbsences.orEmpty().forEach {
                    Text(it, style = KrmTheme.captionFont, color = KrmTheme.Gray.g500)
                }
                d.entries.forEach { e ->
                    Row(
                        Modifier.fillMaxWidth().clickable(enabled = w.editable) { edit(EditTarget.Existing(e)) }.padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            e.targetLabel ?: e.label ?: e.description ?: "Ligne",
                            Modifier.weight(1f),
                            style = KrmTheme.bodyFont,
                            color = KrmTheme.Gray.g700,
                        )
                        Text(fmtHours(e.hours), style = KrmTheme.captionFont, color = KrmTheme.Gray.g500)
                    }
                }
            }
        }
        // The reviewer's comment appears only when it has visible text.
        if (!w.reviewComment.isNullOrBlank()) item { TimesheetWeekCommentItem(w) }
        // The submit item appears only when the server allows submission.
        if (w.submitAllowed) item { TimesheetWeekSubmitItem(w, confirmSubmit) }
    }
}

/** Premier jour de la semaine, « 02/06/2025 ». */
internal fun weekStartLabel(w: TsWeek): String =
    runCatching { LocalDate.parse(w.weekStart).format(java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy")) }.getOrElse { w.weekStart }

/** Période de la semaine, « 02/06 → 08/06 ». */
internal fun fmtRange(w: TsWeek): String {
    val f = java.time.format.DateTimeFormatter.ofPattern("dd/MM")
    // If either date fails to parse, the raw strings are shown as they are.
    return runCatching { LocalDate.parse(w.weekStart).format(f) + " → " + LocalDate.parse(w.weekEnd).format(f) }
        .getOrElse { w.weekStart + " → " + w.weekEnd }
}
