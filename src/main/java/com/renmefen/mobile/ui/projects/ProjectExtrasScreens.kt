/*
 * Project sub-screens for payment schedules, booked material and the agenda, built on one shared
 * loader. ProjSubScreen fetches the project, then the screen's own data, and hands both to a
 * LazyListScope content lambda with reload and info callbacks. The content is drawn only when
 * loading, error and not-found states don't apply. Each screen keeps its own sheet and dialog
 * state outside ProjSubScreen and renders the sheets after it, so they sit above the list. Those
 * sheets receive the reload captured from the content or bottom bar and call it after a successful
 * write.
 */
package com.renmefen.mobile.ui.projects

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.data.ApiCacheBypass
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmScaffold
import kotlinx.coroutines.launch
import kotlin.coroutines.cancellation.CancellationException
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material3.AlertDialog
import androidx.compose.ui.text.font.FontWeight
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.components.KrmEmptyState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Search
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.documents.docFmtDate
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.ui.text.input.KeyboardType
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmModalBottomSheet
import com.renmefen.mobile.ui.components.KrmPickerItem
import com.renmefen.mobile.ui.components.KrmPickerRow
import com.renmefen.mobile.ui.components.KrmSearchPickerSheet
import androidx.compose.material.icons.filled.CalendarMonth
import java.time.LocalDate

// Loads a project together with the screen's own data and lays out the scaffold,
// the bottom bar and the pull-to-refresh body.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun <T> ProjSubScreen(
    nav: NavController, uuid: String, title: String, emptyIcon: ImageVector,
    fetch: suspend (ProjectRepository) -> T,
    bottomBar: @Composable (ProjectDetail?, () -> Unit) -> Unit = { _, _ -> },
    content: LazyListScope.(
        detail: ProjectDetail?, data: T, refresh: () -> Unit,
        onInfo: (title: String?, message: String?) -> Unit,
    ) -> Unit,
) {
    val store = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    // The repository is rebuilt only when the session object changes; with no session it stays
    // null and load returns at once.
    val repo = remember(store.session) { store.session?.let { ProjectRepository(it) } }
    // Project and data are keyed on uuid, so opening another project starts from null rather than
    // showing the previous project's rows.
    var project by remember(uuid) { mutableStateOf<ProjectDetail?>(null) }
    var data by remember(uuid) { mutableStateOf<T?>(null) }
    // Starts true and is only ever cleared in load's finally block, so the spinner branch can
    // appear only before the first load finishes.
    var loading by remember { mutableStateOf(true) }
    var refreshing by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var info by remember { mutableStateOf<String?>(null) }
    // When set, the bottom bar is not shown.
    var missing by remember { mutableStateOf(false) }

    // Loads the project first and fetches the screen data only if the project exists. A null
    // project sets missing, which hides the bottom bar and selects the empty branch below.
    suspend fun load() {
        val repository = repo ?: return
        error = null
        try {
            val detail = repository.show(uuid)
            project = detail
            missing = detail == null
            if (detail != null) data = fetch(repository)
        } catch (e: Exception) {
            // Cancellation is rethrown so that leaving the screen stops the coroutine instead of
            // showing the cancellation as an error.
            if (e is CancellationException) throw e
            // Falls back to toString when the exception has no message, so the error branch always
            // has text to show.
            error = e.message ?: e.toString()
        } finally {
            loading = false
        }
    }

    // Runs again whenever the repository or uuid changes, which triggers a fresh load after
    // re-login or on another project.
    LaunchedEffect(repo, uuid) { load() }
    // Reload runs load in the screen's scope without touching refreshing, so no pull indicator
    // appears for button-driven reloads.
    val reload: () -> Unit = { scope.launch { load() } }
    // Appends the project code when it is known. For example, title "Agenda" and code "P-12" give
    // "Agenda · P-12".
    val subTitle = title + (project?.code?.let { " · $it" } ?: "")
    KrmScaffold(
        title = subTitle,
        onBack = { nav.popBackStack() },
        bottomBar = { if (!missing) bottomBar(project, reload) },
    ) { padding ->
        PullToRefreshBox(
            isRefreshing = refreshing,
            onRefresh = {
                scope.launch(ApiCacheBypass) {
                    // Unlike reload, this coroutine carries ApiCacheBypass in its context. The
                    // finally block clears refreshing even when load throws or is cancelled.
                    refreshing = true
                    try { load() } finally { refreshing = false }
                }
            },
            modifier = Modifier.fillMaxSize().padding(padding),
        ) {
            LazyColumn(Modifier.fillMaxSize()) {
                // The info line is set through the onInfo callback passed to content and stays
                // above every branch until replaced.
                info?.let { message -> item { Text(message, Modifier.padding(16.dp)) } }
                // State is copied to locals so each smart cast in the when below applies to a
                // stable value.
                val current = data
                val failure = error
                when {
                    // The branches are checked in order. Once data exists, a later error is not
                    // shown in the list and the stale rows stay visible.
                    loading && current == null -> item {
                        Column(
                            Modifier.fillMaxWidth().padding(32.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) { CircularProgressIndicator() }
                    }
                    // Failure is shown only when nothing has loaded yet; a not-found project takes
                    // the empty branch instead.
                    failure != null && !missing && current == null -> item {
                        Column(
                            Modifier.fillMaxWidth().padding(32.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text(failure)
                            TextButton(onClick = reload) { Text("Retry") }
                        }
                    }
                    // Covers an unknown project and a load that ended with no data and no error,
                    // showing the screen's icon and title.
                    missing || current == null -> item {
                        Column(
                            Modifier.fillMaxWidth().padding(32.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Icon(emptyIcon, contentDescription = null)
                            Text(title)
                        }
                    }
                    else -> current?.let {
                        // The info callback ignores its title argument and keeps only the message.
                        content(this, project, it, reload, { _, message -> info = message })
                    }
                }
            }
        }
    }
}

/** Échéancier d'un projet : total / payé HT, puis marquage « payé » après confirmation. */
@Composable
fun ProjectSchedulesScreen(nav: NavController, uuid: String) {
    val store = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    val repo = remember(store.session) { store.session?.let { ProjectRepository(it) } }
    // Holds the schedule awaiting confirmation together with the reload from the content lambda,
    // because the dialog is drawn outside the list scope.
    var confirm by remember { mutableStateOf<Pair<ProjectSchedule, () -> Unit>?>(null) }
    // Captures the content's report callback at click time so the dialog can pass it to projRun.
    var pendingReport by remember { mutableStateOf<((String?, String?) -> Unit)?>(null) }
    ProjSubScreen(nav, uuid, "Échéancier", Icons.Filled.Payments,
        fetch = { r -> r.schedules(uuid) },
        content = { p, schedules, reload, report ->
            val ccy = p?.currency
            if (schedules.isEmpty()) item { KrmEmptyState("Aucun échéancier.") }
            else {
                // A missing amount counts as zero. For example, amounts 100, null and 50 with only
                // the 50 paid give total 150 and paid 50.
                val totalHt = schedules.sumOf { it.amountHt ?: 0.0 }
                val paidHt = schedules.filter { it.status == "paid" }.sumOf { it.amountHt ?: 0.0 }
                item { projectSchedulesSummary(totalHt, ccy, paidHt) }
                // A null project counts as not allowed, so the pill and the pay button stay hidden
                // until the project has loaded.
                val canPay = p?.let { it.allowsOr(store, "schedules_mark_paid", "projects.manage") } == true
                items(schedules, key = { it.id }) { s ->
                    // « Payer » ouvre la confirmation ci-dessous.
                    DS.AppCard {
                        Row(
                            Modifier.fillMaxWidth().padding(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            Text(
                                "${s.label ?: "Échéance"}  ·  ${s.amountHt.projMoney(ccy)} HT",
                                Modifier.weight(1f), style = DS.BodySm, maxLines = 1, fontWeight = FontWeight.Medium
                            )
                            // The status pill is shown only to users who may pay, so read-only
                            // users see just the label and amount.
                            if (canPay) StatusPill(if (s.status == "paid") "Payé" else "En attente", positive = s.status == "paid")
                            if (canPay && s.status != "paid") {
                                TextButton(
                                    onClick = { pendingReport = report; confirm = s to reload },
                                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
                                ) { Text("Payer", style = DS.BodySm) }
                            }
                        }
                    }
                }
            }
        },
    )
    // Clearing confirm before calling projRun closes the dialog at once. The mark-paid call runs
    // as projRun's block, with the captured reload and the success message, and a no-op report is
    // used if none was captured.
    confirm?.let { (sch, run) ->
        AlertDialog(
            onDismissRequest = { confirm = null },
            confirmButton = { TextButton(onClick = { confirm = null; repo?.let { r -> projRun(scope, store, pendingReport ?: { _, _ -> }, "Échéance marquée payée.", run) { r.markSchedulePaid(uuid, sch.id) } } }) { Text("Confirmer") } },
            dismissButton = { TextButton(onClick = { confirm = null }) { Text("Annuler") } },
            title = { Text("Marquer payé ?") },
            text = { Text(sch.label ?: "Échéance", style = KrmTheme.bodyFont) },
        )
    }
}

@Composable
fun ProjectSchedulesScreen(projectId: String, onBack: () -> Unit, onNavigate: (String, String?) -> Unit = { _, _ -> }) {
    // Schedule waiting for confirmation, with the action to run once confirmed
    var confirm by remember { mutableStateOf<Pair<ProjectSchedule, () -> Unit>?>(null) }
    // Report action waiting for its two string arguments
    var pendingReport by remember { mutableStateOf<((String, String) -> Unit)?>(null) }
}

// Maps a schedule status to its display key; unknown statuses pass through unchanged.
internal fun scheduleStatusKey(status: String?): String = when (status) {
    "pending" -> "pending"
    "triggered" -> "submitted"
    "paid" -> "completed"
    "cancelled" -> "cancelled"
    "invoiced" -> "sent"
    else -> status ?: ""
}

/** Matériel projet : imputation (`materials_create`) puis consultation et édition des lignes
 *  imputées (`materials_update` / `materials_delete`). */
@Composable
fun ProjectMaterialsScreen(nav: NavController, uuid: String) {
    val store = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    val repo = remember(store.session) { store.session?.let { ProjectRepository(it) } }
    // Holds the project and reload for the add sheet; a non-null value is what opens the sheet.
    var adding by remember { mutableStateOf<Pair<ProjectDetail, () -> Unit>?>(null) }
    // Kept as a MutableState object so materialsItems can open the edit sheet by writing to it,
    // while this screen reads it through the delegate on the next line.
    val editingState = remember { mutableStateOf<Triple<ProjectDetail, ProjectMaterial, () -> Unit>?>(null) }
    var editing by editingState
    // The search text lives outside ProjSubScreen, so it survives reloads and pull-to-refresh.
    var filter by remember { mutableStateOf("") }
    // Filtre par statut (Tout / À valider / Validé / Refusé) de la liste à actions.
    val status = remember { mutableStateOf("") }
    ProjSubScreen(nav, uuid, "Matériel", Icons.Filled.Build,
        fetch = { it.materials(uuid) },
        bottomBar = { detail, reload ->
            // Bouton « Imputer du matériel » réservé à `materials_create`.
            if (detail != null && detail.allows(store, "materials_create")) {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .background(KrmTheme.cardBackground)
                        .navigationBarsPadding()
                        .padding(KrmTheme.spacing),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The sheet receives this bar's reload so the list is fetched again after a
                    // booking.
                    KrmPrimaryButton("Imputer du matériel", icon = Icons.Filled.Add) { adding = detail to reload }
                }
            }
        }) { detail, items, reload, report ->
        val visible = run {
            // The query is trimmed and lowercased, and a line matches on reference or label. For
            // example, "  Tube " becomes "tube" and matches the label "Tube cuivre Ø 16"; null
            // fields never match.
            val q = filter.trim().lowercase()
            if (q.isEmpty()) {
                items
            } else {
                items.filter {
                    sequenceOf(it.reference, it.label)
                        .any { s -> s?.contains(q, ignoreCase = true) == true }
                }
            }
        }
        // Liste vide : un message « Empty » (icône, titre, sous-titre) au lieu d'un texte brut.
        if (items.isNotEmpty()) {
            // The search field appears only when the project has material lines, so an empty
            // project shows just its message.
            item {
                KrmTextField(
                    value = filter,
                    onValueChange = { filter = it },
                    placeholder = "Rechercher article, code, libellé…",
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
        // An empty list is told apart from an empty search result: an empty list shows an access
        // or nothing-booked message, while a failed search shows the no-result message.
        if (items.isEmpty()) {
            when {
                // Sans `materials_read`, un message dédié remplace la liste vide.
                detail?.allows(store, "materials_read") != true -> item {
                    EmptyMessage(
                        title = "Accès restreint",
                        body = "Vous n'avez pas les droits nécessaires pour consulter le suivi de matériel de ce projet.",
                        icon = Icons.Filled.Lock,
                    )
                }

                else -> item {
                    SectionBlock("Matériel imputé") {
                        EmptyMessage(
                            title = "AUCUN MATÉRIEL IMPUTÉ",
                            body = "Ouvrez un projet puis l’onglet Matériel pour imputer du matériel depuis le stock (réserve) ou une ligne externe.",
                            icon = Icons.Filled.Inventory2,
                        )
                    }
                }
            }
        } else if (visible.isEmpty()) {
            item {
                EmptyMessage(
                    "AUCUN RÉSULTAT",
                    "Aucune ligne ne correspond à la recherche.",
                    Icons.Filled.Search,
                )
            }
        } else {
            // Lignes à actions : filtre par statut, édition, et « Refuser » / « Tout valider » (`materials_validate`).
            materialsItems(store, status, editingState, repo, scope, uuid, detail, visible, reload, report)
        }
    }
    // A successful save closes the sheet before calling reload, so the refreshed list is not
    // hidden behind it.
    adding?.let { (detail, reload) ->
        ProjectMaterialSheet(
            repo, detail,
            onDismiss = { adding = null },
            onSaved = {
                adding = null
                reload()
            })
    }
    // Update and delete rights are worked out separately, each with its general projects fallback
    // key, and passed to the edit sheet.
    editing?.let { (detail, row, reload) ->
        val perms = detail.allowsOr(store, "materials_update", "projects.update")
        val canDelete = detail.allowsOr(store, "materials_delete", "projects.delete")
        ProjectMaterialEditSheet(
            repo,
            uuid,
            row,
            canUpdate = perms,
            canDelete = canDelete,
            onDismiss = { editing = null },
            onConfirm = {
                editing = null
                reload()
            },
        )
    }
}

// Bottom sheet that books material (label, quantity, unit, reference, optional lot) onto a project.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ProjectMaterialSheet(
    repo: ProjectRepository?,
    project: ProjectDetail,
    onDismiss: () -> Unit,
    onSaved: () -> Unit,
) {
    val store = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    var label by remember { mutableStateOf("") }
    var reference by remember { mutableStateOf("") }
    // Quantity starts at "1" and is kept as raw text; it is parsed only on submit.
    var quantity by remember { mutableStateOf("1") }
    var unit by remember { mutableStateOf("") }
    var lotId by remember { mutableStateOf<Long?>(null) }
    var pickingLot by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Only lots with an id are offered, which the `!!` in the picker below relies on.
    val lots = project.lots.orEmpty().filter { it.id != null }
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Dismissal is ignored while a save is running, so the sheet can't close mid-request.
    KrmModalBottomSheet(
        onDismissRequest = { if (!busy) onDismiss() },
        sheetState = sheetState,
        containerColor = KrmTheme.pageBackground,
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .imePadding()
                .padding(horizontal = KrmTheme.spacing),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("Imputer du matériel", style = KrmTheme.headingFont, color = KrmTheme.Gray.g900)
            error?.let { KrmErrorBanner(it) }
            KrmTextField(
                label = "Désignation",
                value = label,
                onValueChange = { label = it.take(255) },
                placeholder = "Ex. Tube cuivre Ø 16",
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                KrmTextField(
                    label = "Quantité",
                    value = quantity,
                    onValueChange = { quantity = it },
                    modifier = Modifier.weight(1f),
                    keyboardType = KeyboardType.Decimal,
                )
                KrmTextField(
                    label = "Unité",
                    value = unit,
                    onValueChange = { unit = it.take(30) },
                    modifier = Modifier.weight(1f),
                    placeholder = "m, u, kg…",
                )
            }
            KrmTextField(label = "Référence", value = reference, onValueChange = { reference = it.take(100) }, placeholder = "Facultatif")
            // The lot row appears only when the project has at least one lot with an id.
            if (lots.isNotEmpty()) {
                KrmPickerRow(
                    label = "Lot",
                    value = lots.firstOrNull { it.id == lotId }?.label,
                    onClick = { pickingLot = true },
                    placeholder = "Aucun",
                )
            }
            val canSubmit = !busy
            // Enabled only when a label and a quantity are present. Parsing happens on click, so a
            // non-numeric quantity produces an error instead of disabling the button.
            KrmPrimaryButton(
                text = "Imputer",
                loading = busy,
                enabled = canSubmit && label.isNotBlank() && quantity.isNotBlank(),
                onClick = {
                    val repoLocal = repo ?: return@KrmPrimaryButton
                    val q = projParseDecimal(quantity)
                    if (q == null || q < 0.0) { error = "Quantité illisible."; return@KrmPrimaryButton }
                    scope.launch {
                        busy = true; error = null
                        // Blank unit and reference are sent as null rather than as empty strings.
                        val body = Triple(q, unit.ifBlank { null }, reference.ifBlank { null })
                        // On success onSaved runs before busy is cleared. A cancellation is
                        // rethrown, and any other failure is turned into display text by the
                        // store.
                        runCatching { repoLocal.addMaterial(project.uuid, label, body.first, body.second, lotId, body.third) }
                            .onSuccess { onSaved() }
                            .onFailure { if (it is CancellationException) throw it; error = store.errorText(it) }
                        busy = false
                    }
                },
            )
            Spacer(Modifier.height(8.dp))
        }
    }

    if (pickingLot) {
        // Choosing the "Aucun lot" entry is handled by the picker through allLabel; every other
        // entry sets lotId to that lot's id.
        KrmSearchPickerSheet(
            title = "Lot", items = lots.map { KrmPickerItem(it.id!!, it.label) }, selected = lotId,
            onDismiss = { pickingLot = false }, allLabel = "Aucun lot", onSelect = { lotId = it },
        )
    }
}

/** ── Agenda (liste groupée par jour) + RDV ───────────────────────────────── */
@Composable
fun ProjectAgendaScreen(nav: NavController, uuid: String) {
    val access = LocalAuthStore.current
    val session = access.session
    val repo = remember(session) { access.session?.let { ProjectRepository(it) } }
    // Toggles shared with AgendaHeader: show past days and show time entries.
    val showPast = remember { mutableStateOf(false) }
    val showTime = remember { mutableStateOf(false) }
    // Holds the agenda, the event being edited (null for a new one) and the reload; a non-null
    // value opens the event sheet.
    val eventForm = remember { mutableStateOf<Triple<ProjectAgenda, ProjectAgendaItem?, () -> Unit>?>(null) }
    val opened = remember { mutableStateOf<Triple<ProjectDetail?, ProjectAgenda, Pair<ProjectAgendaItem, () -> Unit>>?>(null) }
    // Written during content composition so the bottom bar, which is outside the content lambda,
    // can reach the latest agenda.
    val lastAgenda = remember { mutableStateOf<ProjectAgenda?>(null) }

    ProjSubScreen(nav, uuid, "Agenda", Icons.Filled.CalendarMonth,
        fetch = { it.agenda(uuid) },
        bottomBar = { data, reload ->
            val ag = lastAgenda.value
            if (data != null && ag != null && projectsFullWrite(access) &&
                data.allowsOr(access, "agenda_create", "projects.create")
            ) {
                // Remembered per agenda and reload so the button keeps the same click lambda
                // across recompositions. A null event opens the sheet in create mode.
                val createEvent = remember(ag, reload) { { eventForm.value = Triple(ag, null, reload) } }
                Box(
                    Modifier.fillMaxWidth().background(KrmTheme.cardBackground)
                        .navigationBarsPadding().padding(KrmTheme.spacing),
                    contentAlignment = Alignment.TopStart
                ) {
                    KrmPrimaryButton(
                        "Planifier un rendez-vous", icon = Icons.Filled.Add,
                        onClick = createEvent
                    )
                }
            }
        }) { p, ag, reload, _ ->
        lastAgenda.value = ag
        // Today is an ISO date string, so comparing it with agendaDay's text sorts days in
        // calendar order.
        val today = LocalDate.now().toString()
        // Time entries are dropped unless showTime is on. Each remaining item is paired with its
        // day and sorted by it, which puts undated items first because a null key sorts lowest.
        val items = (ag.items ?: emptyList())
            .filterNot { !showTime.value && it.type == "time_entry" }
            .map { it to agendaDay(it) }
            .sortedBy { it.second }
        // Undated entries count as upcoming
        val visible = items.filter { showPast.value || (it.second ?: "9999") >= today }
        item { AgendaHeader(showPast, showTime) }
        ag.timezone?.let { tz -> item { AgendaTimezone(tz) } }
        if (visible.isEmpty()) {
            // Receives the unfiltered items so the empty state can tell a truly empty agenda from
            // one where only past entries exist.
            item { AgendaEmpty(items, showPast) }
        } else {
            // groupBy keeps the sorted order, so the day headers follow each other
            // chronologically.
            visible.groupBy { it.second }.forEach { (day, list) ->
                item(key = "day-$day") { AgendaDayHeader(day, today) }
                val dayItems = list.map { it.first }
                // The key joins type, id and day so that items of different types with the same id
                // don't collide in the list.
                items(dayItems.size, key = { i -> dayItems[i].let { "${it.type}-${it.id}-$day" } }) { i ->
                    AgendaItemRow(dayItems[i], p, ag, reload, opened)
                }
            }
        }
    }

    eventForm.value?.let { (ag, existing, reload) ->
        ProjectEventSheet(repo, uuid, ag, existing,
            onDismiss = { eventForm.value = null },
            onSaved = { reloadAndClose(reload, eventForm) })
    }

    // The detail sheet opens for the tapped item; its three permissions are each computed from the
    // project, and each is false while the project is null.
    opened.value?.let { (d, ag, pair) ->
        val item = pair.first
        val reload = pair.second
        val canUpdateAgenda = projectsFullWrite(access) &&
            (d != null && d.allowsOr(access, "agenda_update", "projects.update"))
        val canUploadAgendaAttachments = d != null && d.allowsOr(access, "agenda_attachments_create", "projects.create")
        val canDeleteAgendaAttachments = d != null && d.allowsOr(access, "agenda_attachments_delete", "projects.delete")
        // Remembered per agenda, item and reload; editEvent gets both state holders so it can move
        // from the detail sheet to the edit form.
        val editEventFromDetail = remember(ag, item, reload) {
            { editEvent(ag, item, reload, opened, eventForm) }
        }
        ProjectEventDetailSheet(repo, uuid, item, canUpdateAgenda, canUploadAgendaAttachments,
            canDeleteAgendaAttachments, onEdit = editEventFromDetail,
            onDismiss = { opened.value = null })
    }
}

/**
 * Taking the first ten characters turns an ISO timestamp like YYYY-MM-DDThh:mm into YYYY-MM-DD.
 * Events use startAt and time entries use date; other types use dueDate, falling back to
 * startDate.
 */
internal fun agendaDay(e: ProjectAgendaItem): String? = when (e.type) {
    "event" -> e.startAt?.take(10)
    "time_entry" -> e.date?.take(10)
    else -> (e.dueDate ?: e.startDate)?.take(10)
}

/** Ligne secondaire selon le type de l'item, en FR. */
internal fun agendaSubtitle(e: ProjectAgendaItem): String = when (e.type) {
    "event" -> {
        // Characters 12 to 16 of an ISO timestamp are hh:mm. Start and end are joined with a dash,
        // a single known time stands alone, and no time at all gives null.
        val horaire = if (e.allDay == true) {
            "Toute la journée"
        } else {
            listOfNotNull(
                e.startAt?.drop(11)?.take(5)?.ifBlank { null },
                e.endAt?.drop(11)?.take(5)?.ifBlank { null },
            ).joinToString(" – ").ifBlank { null }
        }
        // Time, location and calendar are joined with a dot; when all three are missing, the text
        // falls back to "Rendez-vous".
        listOfNotNull(horaire, e.location?.ifBlank { null }, e.calendar)
            .joinToString(" · ")
            .ifBlank { "Rendez-vous" }
    }
    "milestone" -> listOfNotNull(
        "Jalon",
        "terminé".takeIf { e.status == "completed" },
    ).joinToString(" · ")
    "task" -> listOfNotNull(
        "Tâche",
        taskStatusLabel(e.status),
        docFmtDate(e.startDate)?.let { "début $it" },
    ).joinToString(" · ")
    "time_entry" -> "Heures saisies"
    else -> e.type.orEmpty()
}
