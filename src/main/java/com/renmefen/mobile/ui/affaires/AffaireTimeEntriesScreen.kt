/*
 * Runs the team-hours screen for one affaire. The screen keeps all of its state in remembered
 * MutableState holders and passes those same holders to the loader, the row actions and the
 * dialogs, which read and write them directly. A load runs each time the affaire uuid or the
 * status filter changes. Each row or dialog action is launched in the screen's coroutine scope and
 * is given the reload holders, so it can report an error, set a banner and refresh the list. A
 * dialog opens when its holder (confirmAll, rejecting, confirmDeleteEntry, editing) is set and
 * closes when that holder is reset.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmDatePickerDialog
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.components.KrmModalBottomSheet
import com.renmefen.mobile.ui.components.KrmScaffold
import com.renmefen.mobile.ui.components.KrmSecondaryButton
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Charge les heures de l'affaire, filtrées par statut (« » = toutes). */
internal suspend fun loadAffaireTimeEntries(
    repository: AffaireFieldRepository, uuid: String, store: AuthStore, error: MutableState<String?>,
    filter: MutableState<String>, data: MutableState<ATimeEntries?>, loading: MutableState<Boolean>,
) {
    // This is set before the request so the list can show a spinner while it has no rows yet. It
    // is reset only after the request succeeds or fails.
    loading.value = true
    try {
        // An empty filter means all statuses and is sent as null. So "" fetches every entry, while
        // "submitted" fetches only that status. If the request fails, data keeps the rows it
        // already had.
        data.value = repository.timeEntries(uuid, filter.value.ifEmpty { null })
        // The error is cleared only after a successful load, so an older message stays on screen
        // while the reload runs.
        error.value = null
    } catch (e: CancellationException) {
        // Cancellation is rethrown so that a change of filter or uuid stops this load instead of
        // showing up as an error message.
        throw e
    } catch (e: Exception) {
        // Any other failure is turned into a readable message by the store, and the rows loaded
        // earlier stay in place.
        error.value = store.errorText(e)
    }
    loading.value = false
}

/** Soumet une saisie (bouton de ligne). */
internal fun submitTimeEntry(
    repo: AffaireFieldRepository, scope: CoroutineScope, busyId: MutableState<Long?>, uuid: String, store: AuthStore,
    error: MutableState<String?>, banner: MutableState<String?>, filter: MutableState<String>,
    data: MutableState<ATimeEntries?>, loading: MutableState<Boolean>, t: ATimeEntry,
) {
    // This returns at once, and the suspend submitAffaireTimeEntry runs in the screen scope. The
    // repository is passed in two argument positions because that function takes it twice.
    scope.launch { submitAffaireTimeEntry(t, repo, uuid, store, busyId, error, banner, repo, filter, data, loading) }
}

/** Approuve une saisie (bouton de ligne). */
internal fun approveTimeEntry(
    repo: AffaireFieldRepository, scope: CoroutineScope, uuid: String, store: AuthStore, busyId: MutableState<Long?>,
    error: MutableState<String?>, banner: MutableState<String?>, filter: MutableState<String>,
    data: MutableState<ATimeEntries?>, loading: MutableState<Boolean>, t: ATimeEntry,
) {
    // This works the same way as submitTimeEntry but launches approve for the row's entry.
    scope.launch { approve(t, repo, uuid, store, busyId, error, banner, repo, filter, data, loading) }
}

/** Lance une mutation de saisie puis recharge (cf. [mutate]). */
internal fun mutate(
    repo: AffaireFieldRepository, scope: CoroutineScope, store: AuthStore, busyId: MutableState<Long?>,
    error: MutableState<String?>, banner: MutableState<String?>, uuid: String, filter: MutableState<String>,
    data: MutableState<ATimeEntries?>, loading: MutableState<Boolean>, id: Long, done: String,
    block: suspend (AffaireFieldRepository) -> Unit,
) {
    // This is the non-suspend entry point used by the dialogs. It launches the suspend mutate with
    // the entry id, the success text done, and block, which is the repository call to run, such as
    // a delete or a SaveAffaireTimeEntry.
    scope.launch { mutate(id, block, repo, done, store, busyId, error, banner, repo, uuid, filter, data, loading) }
}

/** Modification d'une saisie : heures, date, description, facturable. */
internal class SaveAffaireTimeEntry(
    private val uuid: String,
    private val e: ATimeEntry,
    private val hours: Double,
    private val date: String,
    private val description: String,
    private val billable: Boolean,
) : suspend (AffaireFieldRepository) -> Unit {
    /**
     * Because the class implements the suspend function type, an instance can be passed as a
     * mutate block. It sends the entry id together with a map whose keys are hours, date,
     * description and is_billable, for example 7.5, the date string, the text and true.
     */
    override suspend fun invoke(repo: AffaireFieldRepository) {
        repo.updateTimeEntry(uuid, e.id, mapOf(
            "hours" to hours, "date" to date, "description" to description, "is_billable" to billable))
    }
}

/** Liste : bandeaux, filtres, synthèse, approbation groupée et lignes. */
@Composable
internal fun AffaireTimeEntriesList(
    approvable: List<ATimeEntry>, items: List<ATimeEntry>, repo: AffaireFieldRepository, scope: CoroutineScope,
    uuid: String, store: AuthStore, writeOn: Boolean, error: MutableState<String?>, banner: MutableState<String?>,
    data: MutableState<ATimeEntries?>, filter: MutableState<String>, confirmAll: MutableState<Boolean>,
    loading: MutableState<Boolean>, busyId: MutableState<Long?>, rejecting: MutableState<ATimeEntry?>,
    editing: MutableState<ATimeEntry?>, confirmDeleteEntry: MutableState<ATimeEntry?>,
) {
    // The items appear in a fixed order: the error banner, the success banner, the filter chips,
    // the summary, the bulk-approve button, and then the spinner, the empty text or the rows.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(KrmTheme.spacing),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        error.value?.let { item { KrmErrorBanner(it) } }
        banner.value?.let { item { Text(it, style = KrmTheme.captionFont, color = KrmTheme.successText) } }
        // AffaireFilterChipsItem returns an item-content function, which is invoked here with the
        // item scope. The chips write to filter, and that restarts the screen's load effect.
        item { AffaireFilterChipsItem(filter)(this) }
        data.value?.summary?.let { s -> item { AffaireTimeSummaryItem(s)(this) } }
        // A single approvable entry gets no bulk button. With three approvable entries, the label
        // reads « Tout approuver (3) ».
        if (approvable.size > 1) {
            item { KrmSecondaryButton("Tout approuver (${approvable.size})", onClick = { confirmAll.value = true }) }
        }
        when {
            // The spinner replaces the list only while there are no rows. During a reload the
            // current rows stay visible.
            loading.value && items.isEmpty() -> item { KrmLoading() }
            items.isEmpty() -> item { Text("Aucune saisie d'heures.", style = KrmTheme.captionFont, color = KrmTheme.Gray.textMuted) }
            else -> item {
                KrmCard(padding = 0.dp) {
                    // The rows receive every holder so a row action can mark itself busy, open the
                    // reject, edit or delete dialog, and reload afterwards.
                    TimeEntryRows(items, repo, scope, uuid, store, writeOn, busyId, error, banner, filter, data, loading,
                        rejecting, editing, confirmDeleteEntry)
                }
            }
        }
    }
}

/** Heures de l'équipe sur une affaire : approuver, soumettre, refuser, modifier, supprimer. */
@Composable
fun AffaireTimeEntriesScreen(nav: NavController, uuid: String) {
    val store = LocalAuthStore.current
    // Without a session the screen returns before creating any state, so nothing is drawn.
    val session = store.session ?: return
    // The repository is rebuilt only when the session object changes.
    val repo = remember(session) { AffaireFieldRepository(session) }
    val scope = rememberCoroutineScope()
    val refreshing = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // The list opens on submitted entries rather than on all statuses.
    val filter = remember { mutableStateOf("submitted") }
    val data = remember { mutableStateOf<ATimeEntries?>(null) }
    val loading = remember { mutableStateOf(true) }
    val banner = remember { mutableStateOf<String?>(null) }
    val confirmAll = remember { mutableStateOf(false) }
    val busyId = remember { mutableStateOf<Long?>(null) }
    val rejecting = remember { mutableStateOf<ATimeEntry?>(null) }
    val editing = remember { mutableStateOf<ATimeEntry?>(null) }
    val confirmDeleteEntry = remember { mutableStateOf<ATimeEntry?>(null) }
    val items = data.value?.items.orEmpty()
    // This is recomputed from the loaded items on every recomposition, so both the bulk button and
    // the confirmation count follow the latest load.
    val approvable = items.filter { it.approveAllowed }
    // Either of the two permissions enables write actions on the rows.
    val writeOn = store.can("affaires.update") || store.can("affaires.manage")

    // Changing uuid or filter cancels the running load and starts a new one.
    LaunchedEffect(uuid, filter.value) { loadAffaireTimeEntries(repo, uuid, store, error, filter, data, loading) }

    KrmScaffold(title = "Heures de l'équipe", onBack = { nav.popBackStack() }) { padding ->
        AffaireTimeEntriesBody(padding, scope, repo, uuid, store, refreshing, error, filter, data, loading,
            approvable, items, writeOn, banner, confirmAll, busyId, rejecting, editing, confirmDeleteEntry)
    }

    // The approvable list is captured when Approuver is tapped. The dialog closes before
    // approveAll is launched.
    if (confirmAll.value) {
        AlertDialog(
            onDismissRequest = { confirmAll.value = false },
            title = { Text("Tout approuver") },
            text = { Text("Approuver ${approvable.size} saisie(s) ?") },
            confirmButton = {
                TextButton(onClick = {
                    confirmAll.value = false
                    scope.launch { approveAll(approvable, repo, uuid, store, error, banner, busyId, repo, filter, data, loading) }
                }) { Text("Approuver") }
            },
            dismissButton = { TextButton(onClick = { confirmAll.value = false }) { Text("Annuler") } },
        )
    }
    rejecting.value?.let { e ->
        val note = remember(e) { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { rejecting.value = null },
            title = { Text("Refuser les heures") },
            text = { KrmTextField("Motif", note.value, { note.value = it }, singleLine = false, minLines = 2) },
            confirmButton = { AffaireTimeEntriesRejectButton(repo, scope, e, uuid, note, store, rejecting, busyId, error, filter, data, loading, banner) },
            dismissButton = { AffaireTimeEntriesCancelButton(rejecting) },
        )
    }
    confirmDeleteEntry.value?.let { e ->
        AlertDialog(
            onDismissRequest = { confirmDeleteEntry.value = null },
            title = { Text("Supprimer la saisie") },
            text = { Text("Cette saisie d'heures sera supprimée.") },
            confirmButton = {
                TextButton(onClick = {
                    confirmDeleteEntry.value = null
                    mutate(repo, scope, store, busyId, error, banner, uuid, filter, data, loading, e.id, "Saisie supprimée.") {
                        it.deleteTimeEntry(uuid, e.id)
                    }
                }) { Text("Supprimer", color = KrmTheme.danger) }
            },
            dismissButton = { TextButton(onClick = { confirmDeleteEntry.value = null }) { Text("Annuler") } },
        )
    }
    editing.value?.let { e ->
        val picking = remember(e) { mutableStateOf(false) }
        // The fields are seeded from the entry and reset when another entry is edited. Hours of
        // 7.5 become "7.5", and null hours become "".
        val hours = remember(e) { mutableStateOf(e.hours?.toString().orEmpty()) }
        val description = remember(e) { mutableStateOf(e.description.orEmpty()) }
        // A null isBillable opens as not billable.
        val billable = remember(e) { mutableStateOf(e.isBillable == true) }
        val localError = remember(e) { mutableStateOf<String?>(null) }
        val date = remember(e) { mutableStateOf(e.date.orEmpty()) }
        KrmModalBottomSheet(onDismissRequest = { editing.value = null }) {
            AffaireTimeEntryEditSheet(e, picking, hours, description, billable, localError, repo, scope, uuid, store,
                date, editing, busyId, error, banner, filter, data, loading)
        }
        if (picking.value) {
            KrmDatePickerDialog(initial = date.value, onDismiss = { picking.value = false }) {
                // A null date from the picker clears the field to "", and the picker then closes.
                date.value = it.orEmpty(); picking.value = false
            }
        }
    }
}
