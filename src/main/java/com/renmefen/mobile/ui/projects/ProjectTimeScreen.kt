/*
 * Shows and manages the time logged on one project: a filtered, paged list of entries with a
 * summary, plus creating, editing, deleting, submitting, approving (one by one or as a selection)
 * and rejecting entries. ProjectTimeScreen owns every piece of state as a remembered MutableState
 * and passes the holders down, so the helpers and item composables change it directly instead of
 * returning values. Every change follows the same path: a repository call in a coroutine, a
 * success message in infoState, then load for page 1, which replaces the list and summary. A
 * failure puts the error text from AuthStore.errorText into errorState, or, when the project
 * routes are absent, raises missingState. busyId marks the entry being changed so that its buttons
 * are disabled meanwhile.
 */
package com.renmefen.mobile.ui.projects

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmEmptyState
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.components.KrmScaffold
import com.renmefen.mobile.ui.components.KrmSoftChip
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.documents.docFmtDate
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Statuts filtrables des saisies de temps (code, libellé). */
private val TIME_STATUSES = listOf("" to "Toutes", "draft" to "Brouillon", "submitted" to "Soumises", "approved" to "Approuvées", "rejected" to "Rejetées")

/** Temps passé sur un projet : liste, saisie, soumission, approbation (unitaire et groupée), rejet. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProjectTimeScreen(uuid: String, onBack: () -> Unit) {
    // The store comes from the composition local, so the screen follows whatever session the
    // surrounding tree provides.
    val store = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    // With no session the function returns before drawing anything; keying on store.session builds
    // a new repository when the session changes.
    val repo = remember(store.session) { store.session?.let(::ProjectRepository) } ?: return
    // Only the project holder is keyed by uuid; the filter, page and list holders keep their
    // values across a uuid change until the next load overwrites them.
    val projectState = remember(uuid) { mutableStateOf<ProjectDetail?>(null) }
    val refreshingState = remember { mutableStateOf(false) }
    val errorState = remember { mutableStateOf<String?>(null) }
    val infoState = remember { mutableStateOf<String?>(null) }
    val summaryState = remember { mutableStateOf<ProjectTimeSummary?>(null) }
    val entriesState = remember { mutableStateOf<List<ProjectTimeEntry>>(emptyList()) }
    val mineState = remember { mutableStateOf(false) }
    val statusState = remember { mutableStateOf("") }
    val pageState = remember { mutableStateOf(1) }
    val hasMoreState = remember { mutableStateOf(false) }
    val missingState = remember { mutableStateOf(false) }
    val loadingState = remember { mutableStateOf(true) }
    val selectingState = remember { mutableStateOf(false) }
    val selectedState = remember { mutableStateOf<Set<Long>>(emptySet()) }
    val busyIdState = remember { mutableStateOf<Long?>(null) }
    val editingEntryState = remember { mutableStateOf<ProjectTimeEntry?>(null) }
    val rejectingState = remember { mutableStateOf<ProjectTimeEntry?>(null) }
    val creatingState = remember { mutableStateOf(false) }

    // Status and the mine flag are effect keys, so tapping a filter chip cancels any running load
    // and fetches page 1 again with the new filters.
    LaunchedEffect(repo, uuid, statusState.value, mineState.value) {
        load(repo, uuid, store, errorState, projectState, statusState, mineState, entriesState, summaryState, pageState,
            hasMoreState, missingState, loadingState, 1, false)
    }
    val project = projectState.value
    // Approval depends only on the project's permission, while creating also needs
    // projectsFullWrite; both are false until the project has loaded.
    val canApprove = project != null && project.allows(store, ProjCan.TIME_APPROVE)
    val canCreate = project != null && projectsFullWrite(store) && project.allows(store, ProjCan.TIME_CREATE)
    KrmScaffold(
        title = "Temps" + (project?.code?.let { " · $it" } ?: ""),
        onBack = onBack,
        actions = {
            if (canApprove && entriesState.value.any { it.approveAllowed }) {
                // Entering or leaving selection mode always empties the selection, so ids never
                // carry over from an earlier selection.
                IconButton(onClick = { selectingState.value = !selectingState.value; selectedState.value = emptySet() }) {
                    Icon(Icons.Filled.Checklist, "Sélection")
                }
            }
            if (selectingState.value && selectedState.value.isNotEmpty()) {
                // This button appears only once at least one entry is selected, so the bulk call
                // never receives an empty id list.
                IconButton(onClick = {
                    scope.launch {
                        try {
                            // The ids are sent as a list in the set's iteration order; the set
                            // already rules out duplicate ids.
                            val r = repo.bulkApproveTime(uuid, selectedState.value.toList())
                            // With approved 3 and skipped 1 the message reads "3 saisie(s)
                            // approuvée(s), 1 ignorée(s)."; a skipped count of 0 or null adds no
                            // suffix, and a null approved count shows 0.
                            infoState.value = "${r.approved ?: 0} saisie(s) approuvée(s)" + (r.skipped?.takeIf { it > 0 }?.let { ", $it ignorée(s)" } ?: "") + "."
                            selectedState.value = emptySet()
                            selectingState.value = false
                            // Selection mode is left before reloading, so the refreshed list shows
                            // the normal action buttons again.
                            load(repo, uuid, store, errorState, projectState, statusState, mineState, entriesState, summaryState,
                                pageState, hasMoreState, missingState, loadingState, 1, false)
                        } catch (e: Exception) {
                            // On failure the selection and selection mode are kept, so the user
                            // can retry the same ids.
                            errorState.value = store.errorText(e)
                        }
                    }
                }) { Icon(Icons.Filled.DoneAll, "Approuver la sélection") }
            }
        },
        bottomBar = {
            if (canCreate) Box(Modifier.fillMaxWidth().padding(KrmTheme.spacing)) {
                KrmPrimaryButton("Nouvelle saisie", icon = Icons.Filled.Add, onClick = { creatingState.value = true })
            }
        },
    ) { pad ->
        if (project == null) {
            // Before the project exists the body shows a spinner while loading, then the
            // unavailable notice, then the error; with none of these set the box stays empty.
            Box(Modifier.fillMaxSize().padding(pad), Alignment.Center) {
                if (loadingState.value) KrmLoading()
                else if (missingState.value) ProjectTimeMissingItem()
                else errorState.value?.let { KrmErrorBanner(it) }
            }
        } else {
            // Both the current values and their holders are passed down: the values drive what is
            // drawn, and the holders let the list content write back.
            ProjectTimePullToRefreshContent(
                pad, project, store, repo, uuid, scope, refreshingState.value, errorState.value, infoState.value,
                summaryState.value, entriesState.value, mineState.value, statusState.value, hasMoreState.value,
                missingState.value, loadingState.value, selectingState.value, selectedState.value, busyIdState.value,
                editingEntryState.value, rejectingState.value, projectState, refreshingState, selectedState, selectingState,
                busyIdState, rejectingState, entriesState, summaryState, editingEntryState, errorState, infoState, statusState,
                mineState, pageState, hasMoreState, missingState, loadingState,
            )
        }
    }

    val editing = editingEntryState.value
    // The dialog needs the project; one dialog serves both cases, with editing set meaning an
    // update and creatingState meaning a new entry.
    if ((editing != null || creatingState.value) && project != null) {
        TimeEntryDialog(editing, onDismiss = { editingEntryState.value = null; creatingState.value = false }) { fields ->
            scope.launch {
                try {
                    // editing is the value captured at composition, so the save goes to the entry
                    // the dialog was opened for, even if the state changes while the request runs.
                    if (editing != null) updateProjectTimeEntry(repo, project, editing, fields)
                    else repo.createTimeEntry(uuid, fields)
                    infoState.value = if (editing != null) "Saisie modifiée." else "Saisie enregistrée."
                    editingEntryState.value = null
                    creatingState.value = false
                    load(repo, uuid, store, errorState, projectState, statusState, mineState, entriesState, summaryState,
                        pageState, hasMoreState, missingState, loadingState, 1, false)
                } catch (e: Exception) {
                    // On failure the dialog stays open with its fields, because the editing and
                    // creating flags are cleared only on success.
                    errorState.value = store.errorText(e)
                }
            }
        }
    }
    // The rejection dialog exists only while an entry is set in rejectingState; any way of closing
    // it clears that state.
    rejectingState.value?.let { entry ->
        val note = remember(entry) { mutableStateOf("") }
        // Rejecting is allowed only with a non-blank reason; the op lambda reads the note when it
        // runs, and the text is trimmed before it is sent.
        AlertDialog(
            onDismissRequest = { rejectingState.value = null },
            title = { Text("Rejeter la saisie") },
            text = { KrmTextField("Motif", note.value, { note.value = it }, singleLine = false) },
            confirmButton = {
                TextButton(enabled = note.value.isNotBlank(), onClick = {
                    rejectingState.value = null
                    action(repo, scope, busyIdState, store, errorState, infoState, uuid, projectState, statusState, mineState,
                        entriesState, summaryState, pageState, hasMoreState, missingState, loadingState, entry,
                        { r -> r.rejectTime(uuid, entry.id, note.value.trim()) }, "Saisie rejetée.")
                }) { Text("Rejeter") }
            },
            dismissButton = { TextButton(onClick = { rejectingState.value = null }) { Text("Annuler") } },
        )
    }
}

/** Charge le projet (une fois) et la page [np] des saisies ; [append] ajoute à la liste. */
suspend fun load(repo: ProjectRepository, uuid: String, store: AuthStore, error: MutableState<String?>,
                 project: MutableState<ProjectDetail?>, status: MutableState<String>, mine: MutableState<Boolean>,
                 entries: MutableState<List<ProjectTimeEntry>>, summary: MutableState<ProjectTimeSummary?>,
                 page: MutableState<Int>, hasMore: MutableState<Boolean>, missing: MutableState<Boolean>,
                 loading: MutableState<Boolean>, np: Int, append: Boolean) {
    // The loading flag and the cleared error are set before the first request, so any previous
    // error banner goes away as soon as a reload starts.
    loading.value = true
    error.value = null
    try {
        // The project is fetched only while the holder is null, so later reloads fetch entries
        // alone.
        if (project.value == null) project.value = repo.show(uuid)
        // The mine filter sends the store's user id; when it is off, null is passed, and status ""
        // is the "Toutes" filter.
        val list = repo.timeEntries(uuid, status.value, if (mine.value) store.userId else null, np)
        // With append the new page is added after the current items; every call in this file
        // passes page 1 without append, which replaces the list.
        entries.value = if (append) entries.value + list.items.orEmpty() else list.items.orEmpty()
        // A response without a summary keeps the previous one instead of blanking the card.
        summary.value = list.summary ?: summary.value
        page.value = np
        // An explicit hasMore wins; otherwise it compares lastPage with the page just loaded, e.g.
        // lastPage 3 at page 1 gives true, and no meta at all gives 0 > 1, so false.
        hasMore.value = list.meta?.hasMore ?: ((list.meta?.lastPage ?: 0) > np)
    } catch (e: Exception) {
        // A missing route sets the missing flag without an error text; nothing in load clears that
        // flag again.
        if (e.isProjRouteMissing()) missing.value = true else error.value = store.errorText(e)
    }
    // Loading is cleared after success or a caught exception alike.
    loading.value = false
}

/** Recharge la première page sous le geste pull-to-refresh. */
suspend fun refreshProjectTime(repository: ProjectRepository, uuid: String, store: AuthStore, project: MutableState<ProjectDetail?>,
                               refreshing: MutableState<Boolean>, error: MutableState<String?>,
                               summary: MutableState<ProjectTimeSummary?>, entries: MutableState<List<ProjectTimeEntry>>,
                               status: MutableState<String>, mine: MutableState<Boolean>, page: MutableState<Int>,
                               hasMore: MutableState<Boolean>, missing: MutableState<Boolean>, loading: MutableState<Boolean>) {
    // The refreshing flag is separate from loading, so the pull indicator and the full-screen
    // spinner can be driven independently.
    refreshing.value = true
    load(repository, uuid, store, error, project, status, mine, entries, summary, page, hasMore, missing, loading, 1, false)
    refreshing.value = false
}

/** Lance [op] sur une saisie (soumission, approbation, rejet), affiche [okMessage] et recharge. */
fun action(repo: ProjectRepository, scope: CoroutineScope, busyId: MutableState<Long?>, store: AuthStore,
           error: MutableState<String?>, info: MutableState<String?>, uuid: String, project: MutableState<ProjectDetail?>,
           status: MutableState<String>, mine: MutableState<Boolean>, entries: MutableState<List<ProjectTimeEntry>>,
           summary: MutableState<ProjectTimeSummary?>, page: MutableState<Int>, hasMore: MutableState<Boolean>,
           missing: MutableState<Boolean>, loading: MutableState<Boolean>, e: ProjectTimeEntry,
           op: suspend (ProjectRepository) -> ProjectTimeStatusResult, okMessage: String) {
    scope.launch {
        // The busy id is set inside the coroutine before the request and cleared after the reload
        // or the error, covering the whole operation.
        busyId.value = e.id
        try {
            // The returned status result is not read; success is judged only by the call not
            // throwing.
            op(repo)
            info.value = okMessage
            load(repo, uuid, store, error, project, status, mine, entries, summary, page, hasMore, missing, loading, 1, false)
        } catch (ex: Exception) {
            error.value = store.errorText(ex)
        }
        // Only one id is tracked, so starting an action on a second entry moves the busy mark to
        // it.
        busyId.value = null
    }
}

/**
 * Notice for a server that lacks the time routes, shown when load raised the missing flag.
 */
@Composable
internal fun ProjectTimeMissingItem() {
    KrmEmptyState("Fonction bientôt disponible", "Le suivi du temps projet arrive avec la prochaine mise à jour serveur.")
}

@Composable
internal fun ErrorItem(message: String) = KrmErrorBanner(message)

@Composable
internal fun InfoItem(message: String) = ProjectsSuccess(message)

@Composable
internal fun LoadingItem() = KrmLoading()

@Composable
internal fun SummaryItem(summary: ProjectTimeSummary) {
    KrmCard {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            // Hours use two decimals in the default locale, e.g. 7.5 becomes "7.50 h"; the
            // submitted count is shown as a plain integer.
            listOf("Heures" to summary.hours?.let { "%.2f h".format(it) }, "Approuvées" to summary.approvedHours?.let { "%.2f h".format(it) },
                "Soumises" to summary.submittedCount?.toString()).forEach { (label, value) ->
                Column {
                    // A null value shows an em dash so all three columns keep their layout.
                    Text(value ?: "—", style = KrmTheme.font(16, FontWeight.SemiBold), color = KrmTheme.Gray.g900)
                    Text(label, style = KrmTheme.captionFont, color = KrmTheme.Gray.g500)
                }
            }
        }
    }
}

/** Filtres : mes saisies / toutes (si l'utilisateur est connu) et statut. */
@Composable
internal fun AccountItem(account: Long?, mine: Boolean, status: String, onStatusChange: (String) -> Unit, onMine: () -> Unit, onAll: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The mine and all chips need a known user id, since the mine filter sends that id.
        if (account != null) Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            KrmSoftChip("Mes saisies", mine, onClick = onMine)
            KrmSoftChip("Toutes", !mine, onClick = onAll)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The status chip whose code equals the current filter is selected; "" selects
            // "Toutes".
            TIME_STATUSES.forEach { (code, label) -> KrmSoftChip(label, status == code, onClick = { onStatusChange(code) }) }
        }
    }
}

@Composable
internal fun EmptyStateItem(status: String, mine: Boolean) {
    // Any active filter switches the message to the filtered wording, so an empty project and an
    // over-filtered list read differently.
    KrmEmptyState("Aucune saisie", if (status.isNotEmpty() || mine) "Aucune saisie pour ces filtres." else "Aucun temps saisi sur ce projet.")
}

/** Carte d'une saisie : date, heures, auteur, statut, actions permises. */
@Composable
internal fun LazyItemScope.ProjectTimeEntryItem(
    store: AuthStore, project: ProjectDetail, repository: ProjectRepository, scope: CoroutineScope,
    projectState: MutableState<ProjectDetail?>, uuid: String, entry: ProjectTimeEntry, busyId: Long?, selecting: Boolean,
    selected: Set<Long>, entriesState: MutableState<List<ProjectTimeEntry>>, summaryState: MutableState<ProjectTimeSummary?>,
    errorState: MutableState<String?>, infoState: MutableState<String?>, busyIdState: MutableState<Long?>,
    selectedState: MutableState<Set<Long>>, editingEntry: ProjectTimeEntry?, rejecting: ProjectTimeEntry?,
    editingEntryState: MutableState<ProjectTimeEntry?>, rejectingState: MutableState<ProjectTimeEntry?>,
    status: MutableState<String>, mine: MutableState<Boolean>, page: MutableState<Int>, hasMore: MutableState<Boolean>,
    missing: MutableState<Boolean>, loading: MutableState<Boolean>,
) {
    // Only the card whose id equals busyId is disabled; the other cards keep their buttons
    // enabled.
    val busy = busyId == entry.id
    // In selection mode only approvable entries react to a tap, and they toggle their id in the
    // selection.
    KrmCard(onClick = if (selecting && entry.approveAllowed) ToggleSelection(entry, selectedState) else null) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (selecting && entry.approveAllowed) Checkbox(entry.id in selected, { ToggleSelection(entry, selectedState)() })
            Column(Modifier.weight(1f)) {
                // Null parts are dropped before joining, so an entry with hours 2.5 and no date
                // shows just "2.50 h".
                Text(listOfNotNull(docFmtDate(entry.date), entry.hours?.let { "%.2f h".format(it) }).joinToString(" · "),
                    style = KrmTheme.font(15, FontWeight.SemiBold), color = KrmTheme.Gray.g900)
                // The readable status label is preferred, falling back to the raw status code.
                Text(listOfNotNull(entry.user?.name, entry.task?.title, entry.statusLabel ?: entry.status).joinToString(" · "),
                    style = KrmTheme.captionFont, color = KrmTheme.Gray.g500)
                entry.description?.takeIf { it.isNotBlank() }?.let { Text(it, style = KrmTheme.bodyFont, color = KrmTheme.Gray.g700) }
                entry.rejectionNote?.takeIf { it.isNotBlank() }?.let { Text("Motif : $it", style = KrmTheme.captionFont, color = KrmTheme.danger) }
            }
        }
        // The action row is hidden during selection so that taps act only on the selection.
        if (!selecting) Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // Edit and delete rights are compared with true, so a null permission hides the
            // button.
            if (entry.editAllowed == true) TextButton(SetEditingEntry(entry, editingEntryState), enabled = !busy) { Text("Modifier") }
            if (entry.deleteAllowed == true) TextButton(onClick = {
                scope.launch {
                    busyIdState.value = entry.id
                    try {
                        // Deletion goes through deleteProjectTimeEntry with the project rather
                        // than through action, but uses the same busy, message and reload steps.
                        deleteProjectTimeEntry(repository, project, entry)
                        infoState.value = "Saisie supprimée."
                        load(repository, uuid, store, errorState, projectState, status, mine, entriesState, summaryState, page,
                            hasMore, missing, loading, 1, false)
                    } catch (e: Exception) {
                        errorState.value = store.errorText(e)
                    }
                    busyIdState.value = null
                }
            }, enabled = !busy) { Text("Supprimer") }
            if (entry.submitAllowed) TextButton(SubmitTimeAction(entry, uuid, repository, scope, busyIdState, store, errorState, infoState,
                projectState, status, mine, entriesState, summaryState, page, hasMore, missing, loading), enabled = !busy) { Text("Soumettre") }
            if (entry.approveAllowed) TextButton(ApproveTimeAction(entry, uuid, repository, scope, busyIdState, store, errorState, infoState,
                projectState, status, mine, entriesState, summaryState, page, hasMore, missing, loading), enabled = !busy) { Text("Approuver") }
            // Rejecting only opens the reason dialog; the request is sent from the dialog's
            // confirm button.
            if (entry.rejectAllowed) TextButton(SetRejecting(entry, rejectingState), enabled = !busy) { Text("Rejeter") }
        }
    }
}

/** Saisie ou modification d'un temps : date, heures, description. */
@Composable
private fun TimeEntryDialog(entry: ProjectTimeEntry?, onDismiss: () -> Unit, onSave: (LinkedHashMap<String, Any>) -> Unit) {
    // An existing date keeps its first ten characters, the YYYY-MM-DD part; a new entry starts at
    // today's ISO date.
    val date = remember { mutableStateOf(entry?.date?.take(10) ?: java.time.LocalDate.now().toString()) }
    // The form state is remembered without a key, so it is set from the entry when the dialog
    // first appears.
    val hours = remember { mutableStateOf(entry?.hours?.toString() ?: "") }
    val description = remember { mutableStateOf(entry?.description ?: "") }
    // Hours accept a comma, so "1,5" parses as 1.5; saving stays disabled for empty, unparsable or
    // zero hours, while the date and description are sent trimmed as typed.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (entry == null) "Nouvelle saisie" else "Modifier la saisie") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                KrmTextField("Date (AAAA-MM-JJ)", date.value, { date.value = it })
                KrmTextField("Heures", hours.value, { hours.value = it })
                KrmTextField("Description", description.value, { description.value = it }, singleLine = false)
            }
        },
        confirmButton = {
            val h = hours.value.replace(',', '.').toDoubleOrNull()
            TextButton(enabled = h != null && h > 0, onClick = {
                onSave(linkedMapOf("date" to date.value.trim(), "hours" to h!!, "description" to description.value.trim()))
            }) { Text("Enregistrer") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Annuler") } },
    )
}
