/*
 * Shows a project's expenses with a total card and lets the user add or edit them through bottom
 * sheets. ProjectExpensesScreen builds repositories from the current session, loads the project
 * once and the expense list on each load() call, and keeps loading, error, info and missing flags
 * in Compose state that choose which body is drawn. Pull-to-refresh, a successful creation and
 * closing the edit sheet all rerun the same load(). ProjectExpenseSheet owns its form state,
 * fetches expense types on entry, and validates type and amount before launching createExpense. It
 * reports success through onSaved so the screen can reload, while permission checks on the loaded
 * project gate the create button, row taps and the edit sheet's rights.
 */
package com.renmefen.mobile.ui.projects

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.data.UploadFile
import com.renmefen.mobile.ui.components.KrmCheckboxRow
import com.renmefen.mobile.ui.components.KrmEmptyState
import com.renmefen.mobile.ui.components.KrmDatePickerDialog
import com.renmefen.mobile.ui.components.KrmErrorState
import com.renmefen.mobile.ui.components.KrmLabel
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmModalBottomSheet
import com.renmefen.mobile.ui.components.KrmPickerField
import com.renmefen.mobile.ui.components.KrmPickerItem
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.components.KrmScaffold
import com.renmefen.mobile.ui.components.KrmSearchPickerSheet
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.ged.GedFile
import com.renmefen.mobile.ui.ged.GedRepository
import com.renmefen.mobile.ui.ged.GedViewerDialog
import com.renmefen.mobile.ui.ged.SheetHeader
import com.renmefen.mobile.ui.documents.docFmtDate
import com.renmefen.mobile.ui.theme.KrmTheme
import java.time.LocalDate
import kotlinx.coroutines.launch
import com.renmefen.mobile.ui.theme.krmPrimary

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProjectExpensesScreen(nav: NavController, uuid: String) {
    val store = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    // Both repositories are rebuilt when the session object changes and are null without a
    // session, in which case load() returns before touching any state.
    val repo = remember(store.session) { store.session?.let(::ProjectRepository) }
    val gedRepo = remember(store.session) { store.session?.let(::GedRepository) }
    // project and list are reset when uuid changes because remember is keyed on it; the flags
    // below are not keyed and carry over.
    var project by remember(uuid) { mutableStateOf<ProjectDetail?>(null) }
    var list by remember(uuid) { mutableStateOf<ProjectExpenseList?>(null) }
    // Starts true and is cleared after the first load() finishes, on success or failure; the
    // spinner only uses it while the project is still null.
    var loading by remember { mutableStateOf(true) }
    var refreshing by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var info by remember { mutableStateOf<String?>(null) }
    var adding by remember { mutableStateOf(false) }
    // Once set, the body switches to the "coming soon" state and canCreate turns false, hiding the
    // create button.
    var missing by remember { mutableStateOf(false) }
    // Kept as a State object, not only a delegated var, so ExpenseRowContent can set the file to
    // preview while the dialog below reads the same state.
    val viewingState = remember { mutableStateOf<GedFile?>(null) }
    var viewing by viewingState
    var editingExpense by remember { mutableStateOf<ProjectExpense?>(null) }

    // Clears error before each attempt; a failure leaves the previous project and list in place,
    // so a failed refresh still shows the old rows with the error above them.
    suspend fun load() {
        val r = repo ?: return
        error = null
        try {
            // Le projet n'est chargé qu'une fois ; la liste est rechargée à chaque appel.
            if (project == null) project = r.show(uuid)
            list = r.expenses(uuid)
        } catch (err: Exception) {
            // Errors matching isProjRouteMissing set missing instead of showing a message; any
            // other exception is turned into text by store.errorText.
            if (err.isProjRouteMissing()) missing = true else error = store.errorText(err)
        }
        loading = false
    }
    // Reruns when repo or uuid changes; with repo null the call does nothing.
    LaunchedEffect(repo, uuid) { load() }

    val p = project
    val currency = p?.currency
    // Requires a loaded project, a route that is not missing and a grant for "expenses_create".
    val canCreate = p != null && !missing && p.allows(store, "expenses_create")
    KrmScaffold(
        title = "Dépenses" + (p?.code?.let { " · $it" } ?: ""),
        onBack = { nav.popBackStack() },
        bottomBar = {
            if (canCreate) Box(
                modifier = Modifier.fillMaxWidth().background(KrmTheme.cardBackground)
                    .navigationBarsPadding().padding(KrmTheme.spacing),
            ) { KrmPrimaryButton("Nouvelle dépense", icon = Icons.Filled.Add, onClick = { adding = true }) }
        },
        content = { pad ->
            PullToRefreshBox(isRefreshing = refreshing, onRefresh = {
                scope.launch { refreshing = true; load(); refreshing = false }
            }, modifier = Modifier.padding(pad).fillMaxSize()) {
                // Branch order matters: the spinner only covers the first load while p is null, so
                // later refreshes keep the list visible under the pull indicator; missing takes
                // priority over the list.
                when {
                    loading && p == null -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                        CircularProgressIndicator(color = krmPrimary)
                    }
                    missing -> ProjectsEmpty("Fonction bientôt disponible",
                        "Les dépenses projet arrivent avec la prochaine mise à jour serveur.")
                    else -> LazyColumn(
                        contentPadding = PaddingValues(KrmTheme.spacing),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        modifier = Modifier.fillMaxSize(),
                    ) {
                        error?.let { item { KrmErrorState(it) } }
                        info?.let { item { ProjectsSuccess(it) } }
                        item {
                            KrmCard {
                                Column(Modifier.padding(14.dp)) {
                                    val grid = list
                                    Text("Total dépenses du projet", color = KrmTheme.Gray.textMuted, fontSize = 12.sp)
                                    // Falls back to 0.0 when the list or its totals are absent,
                                    // e.g. before the first response the card shows zero in the
                                    // project currency, or with a null currency if the project is
                                    // not loaded either.
                                    Text((grid?.totals?.total ?: 0.0).projMoney(currency),
                                        fontSize = 24.sp, fontWeight = FontWeight.Bold, color = KrmTheme.Gray.g900)
                                    Text("${grid?.items?.size ?: 0} dépense(s)",
                                        color = KrmTheme.Gray.textMuted, fontSize = 12.sp)
                                }
                            }
                        }
                        // Rows are keyed by expense id so item state survives reloads; duplicate
                        // ids make LazyColumn throw. A tap opens the edit sheet only when allowsOr
                        // grants either update key, and without a GED repository the row content
                        // is skipped, leaving an empty card.
                        items(list?.items.orEmpty(), key = { it.id }) { exp ->
                            KrmCard(onClick = {
                                    if (p?.allowsOr(store, "expenses_update", "projects.update") == true) editingExpense = exp
                                }) { ExpenseRowContent(exp, gedRepo ?: return@KrmCard, currency.orEmpty(), viewingState) }
                        }
                        // Also shown while list is still null, under a total card reading zero.
                        if ((list?.items.orEmpty()).isEmpty()) item {
                            KrmEmptyState(message = "* Aucun élément disponible *")
                        }
                    }
                }
            }
        },
    )
    // The add sheet needs a loaded project; on save it closes itself, sets the success banner and
    // reloads in the background.
    if (adding && p != null) {
        ProjectExpenseSheet(repo, p, { adding = false }) {
            adding = false; info = "Dépense enregistrée."; scope.launch { load() }
        }
    }

    // viewingState is set from inside ExpenseRowContent; dismissing the dialog clears it.
    viewing?.let { f ->
        GedViewerDialog(file = f, onDismiss = { viewing = null })
    }

    // ── Edit dépense ──
    editingExpense?.let { e ->
        val detailForEdit = project
        // Recomputed on each recomposition from the latest project; each right accepts either the
        // expense-specific key or the project-wide one.
        val canUpdateE = detailForEdit != null &&
            detailForEdit.allowsOr(store, "expenses_update", "projects.update")
        val canDeleteE = detailForEdit != null &&
            detailForEdit.allowsOr(store, "expenses_delete", "projects.delete")
        // Both dismiss and save close the sheet and reload the list, but only save sets the
        // success banner.
        ProjectExpenseEditSheet(
            repo = repo, projectUuid = uuid, expense = e,
            canUpdate = canUpdateE, canDelete = canDeleteE,
            onDismiss = { editingExpense = null; scope.launch { load() } },  // reload même sur X
            onSaved = { editingExpense = null; info = "Dépense mise à jour."; scope.launch { load() } },
        )
    }
}

// « #RRGGBB » → couleur opaque ; null si la valeur est absente ou illisible.
fun projColor(hex: String?): Color? =
    hex?.trim()?.removePrefix("#")?.takeIf { it.length == 6 }?.toLongOrNull(16)
        ?.let { Color(0xFF000000 or it) }

/**
 * Form state lives only while the sheet is in composition, so each opening starts from defaults:
 * today's date, empty amount and note, billable checked, no photo.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ProjectExpenseSheet(
    repo: ProjectRepository?,
    project: ProjectDetail,
    onDismiss: () -> Unit,
    onSaved: () -> Unit,
) {
    val store = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    var types by remember { mutableStateOf<List<ProjectExpenseType>?>(null) }
    var typeId by remember { mutableStateOf<Long?>(null) }
    // Kept as an ISO yyyy-MM-dd string from LocalDate.toString and passed unchanged to
    // createExpense and the date picker.
    var date by remember { mutableStateOf(LocalDate.now().toString()) }
    var amount by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    var billable by remember { mutableStateOf(true) }
    var photo by remember { mutableStateOf<UploadFile?>(null) }
    // Names the open child picker, "type" or "date", or null for none, so at most one is shown at
    // a time.
    var picking by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val uuid = project.uuid
    // Loads types once per project uuid; with exactly one type it is preselected, so the user need
    // not pick. With repo null or on failure types becomes empty, and the picker then opens with
    // no rows.
    LaunchedEffect(uuid) {
        try {
            types = repo?.expenseTypes(uuid).orEmpty()
            if (types?.size == 1) typeId = types!!.first().id
        } catch (err: Exception) {
            error = store.errorText(err); types = emptyList()
        }
    }

    // Validation runs synchronously before any launch: a missing type or an amount that
    // projParseDecimal cannot read, or that is negative, sets error and returns; zero is accepted.
    fun save() {
        val r = repo ?: return
        val t = typeId ?: run { error = "Choisissez un type de dépense."; return }
        val a = projParseDecimal(amount)
        if (a == null || a < 0) { error = "Montant illisible."; return }
        scope.launch {
            busy = true; error = null
            try {
                // The note is trimmed before sending; photo may be null when no proof is attached.
                r.createExpense(project.uuid, t, date, a, description.trim(), billable, photo)
                onSaved()
            } catch (e: Exception) {
                // A missing route gets a dedicated message instead of the generic error text.
                error = if (e.isProjRouteMissing())
                    "Cette fonction n'est pas encore disponible sur votre serveur KRM." else store.errorText(e)
            }
            // Reset after both success and failure; on success onSaved has already asked the
            // parent to remove this sheet.
            busy = false
        }
    }

    // Dismissal is ignored while busy, so the sheet stays open until createExpense returns.
    KrmModalBottomSheet(
        onDismissRequest = { if (!busy) onDismiss() },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = KrmTheme.pageBackground,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
                .padding(KrmTheme.spacing),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            SheetHeader("Nouvelle dépense", onClose = { if (!busy) onDismiss() })
            error?.let { KrmErrorState(it) }

            KrmLabel("Type de dépense", required = true)
            // Shows the selected type's name, or an empty value (placeholder) while types load or
            // none is chosen.
            KrmPickerField(
                value = types?.firstOrNull { it.id == typeId }?.name ?: "",
                placeholder = "Choisir un type…",
                onClick = { picking = "type" },
            )

            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Column(Modifier.weight(1f)) {
                    KrmLabel("Date", required = true); Spacer(Modifier.height(6.dp))
                    // docFmtDate formats the ISO string for display; a null result shows as empty.
                    KrmPickerField(value = docFmtDate(date).orEmpty(), onClick = { picking = "date" })
                }
                Column(Modifier.weight(1f)) {
                    KrmLabel("Montant", required = true); Spacer(Modifier.height(6.dp))
                    KrmTextField(
                        value = amount, onValueChange = { amount = it },
                        placeholder = "0.00",
                        keyboardType = KeyboardType.Decimal,
                    )
                }
            }

            KrmLabel("Note")
            KrmTextField(value = description, onValueChange = { description = it },
                placeholder = "Détails…")

            KrmCheckboxRow("Facturable client",
                "Refacturer cette dépense au client du projet.", billable) { billable = it }

            KrmLabel("Justificatif (image)")
            ProjectPhotoPicker(
                value = photo, prefix = "depense",
                onRemove = { photo = null }, onChanged = { photo = it },
            )

            KrmPrimaryButton(
                text = if (busy) "Enregistrement…" else "Enregistrer",
                loading = busy,
                enabled = !busy,
                onClick = { save() },
            )
            Spacer(Modifier.height(12.dp))
        }
    }

    if (picking == "type") {
        // Items carry the type id, so onSelect receives the id directly; types scoped "project"
        // get a subtitle and unnamed types fall back to "Type".
        KrmSearchPickerSheet(
            title = "Type de dépense",
            items = (types ?: emptyList()).map { t ->
                KrmPickerItem(t.id, t.name ?: "Type",
                    subtitle = if (t.scope == "project") "Propre au projet" else null)
            },
            selected = typeId,
            onSelect = { typeId = it },
            onDismiss = { picking = null },
        )
    }
    if (picking == "date") {
        // A null pick falls back to today's date instead of clearing the field, so date is never
        // empty when saving.
        KrmDatePickerDialog(
            initial = date,
            onDismiss = { picking = null },
            onPicked = { date = it ?: LocalDate.now().toString(); picking = null },
        )
    }
}
