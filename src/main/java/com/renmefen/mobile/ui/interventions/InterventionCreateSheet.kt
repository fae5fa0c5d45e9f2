/*
 * Builds the bottom sheet that creates or edits an intervention. One composable keeps each field
 * as remembered Compose state. On every recomposition it derives the form values, validation
 * errors, changed fields and the save gate from that state. Effects load the server form schema
 * and the categories, recover edit-base ids, resolve a dictated customer and debounce the customer
 * search. State holders, not plain values, go to the content composable and to save, so both write
 * straight back into the sheet's state. Save, the pickers and itemSubmitted each lower their own
 * flag once their work is done.
 */
package com.renmefen.mobile.ui.interventions

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmModalBottomSheet
import com.renmefen.mobile.ui.components.KrmPickerItem
import com.renmefen.mobile.ui.components.rememberEditLock
import com.renmefen.mobile.ui.forms.FormFieldErrors
import com.renmefen.mobile.ui.forms.ServerFormSchemaStore
import com.renmefen.mobile.ui.forms.ServerForms
import com.renmefen.mobile.ui.shell.JulesCreatePrefill
import com.renmefen.mobile.ui.shell.JulesCustomerMatch
import com.renmefen.mobile.ui.shell.JulesCustomerCandidate
import com.renmefen.mobile.ui.shell.JulesCustomerResolution
import com.renmefen.mobile.ui.shell.JulesFormField
import com.renmefen.mobile.ui.shell.JulesScreenDecl
import com.renmefen.mobile.ui.shell.JulesScreenForm
import com.renmefen.mobile.ui.shell.JulesScreenLogic
import com.renmefen.mobile.ui.shell.KrmJulesScreen
import com.renmefen.mobile.ui.theme.KrmTheme
import java.time.LocalDate
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableState
import com.renmefen.mobile.ui.forms.ServerFormSchema
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.EditLockController
import com.renmefen.mobile.ui.forms.FormFieldKeys
import com.renmefen.mobile.ui.shell.JulesCreateForm
import com.renmefen.mobile.ui.shell.JulesFillField
import kotlinx.coroutines.CoroutineScope

/**
 * Removes spaces, turns a decimal comma into a dot, then parses. For example "1 234,5" becomes
 * "1234.5" and gives 1234.5. Blank input, or text such as "12a", gives null instead of throwing.
 */
internal fun parseNum(s: String): Double? =
    s.replace(" ", "").replace(',', '.').trim().takeIf { it.isNotEmpty() }?.toDoubleOrNull()

/** Compact French number: whole numbers without a decimal, others with two. */
internal fun fmtNum(v: Double?): String = when {
    // A null value shows as an empty string, so a cleared numeric field stays blank.
    v == null -> ""
    // A zero remainder marks a whole number, so 3.0 prints "3". A value such as 2.5 falls to the
    // next branch and prints "2,50" with the French decimal comma.
    v % 1.0 == 0.0 -> v.toLong().toString()
    else -> String.format(Locale.FRANCE, "%.2f", v)
}

/**
 * Create or edit an intervention in a bottom sheet: customer search, category, date + time range,
 * location, description, status, technician and an inline item list with a per-line editor.
 *
 * [julesPrefill] (Dark Jules dictation) pre-fills the customer (auto-selected only on exactly one
 * match), date, times, location and description when the sheet opens.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InterventionCreateSheet(
    onDismiss: () -> Unit,
    onCreated: (InterventionDetail) -> Unit,
    julesPrefill: JulesCreatePrefill? = null,
    julesNote: String? = null,
    /** When set, the sheet edits this intervention: the form is pre-filled from it.
     *  Null = create (default). */
    editing: InterventionDetail? = null,
    onUpdated: (InterventionDetail) -> Unit = {},
) {
    // Every effect and the save path below read the session, runtime settings and error text
    // through this store.
    val auth = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    val session = auth.session
    // The repository is rebuilt only when the session object changes. It is null when there is no
    // session, and then every effect and save below returns early.
    val repo = remember(session) { auth.session?.let { InterventionRepository(it) } }

    // Server-driven form mode: create, or update when editing.
    val formMode = if (editing != null) "update" else "create"

    // The customer id is held as a MutableState so that save and the content composable can write
    // it by reference, not as a copied value.
    val customerIdState = remember { mutableStateOf(editing?.customerId) }
    var customerId by customerIdState
    // The UUID prefers the nested customer's uuid and falls back to the flat customerUuid field.
    val customerUuidState = remember { mutableStateOf(editing?.customer?.uuid ?: editing?.customerUuid) }
    var customerUuid by customerUuidState
    // Edit: label with the stored customer name.
    val customerLabelState = remember { mutableStateOf(editing?.customer?.name?.takeIf { it.isNotBlank() }) }
    var customerLabel by customerLabelState

    // Edit base — the initial intervention's linked ids. Missing ones are recovered below only
    // from an unambiguous match; otherwise they stay null.
    var baseCustomerId by remember { mutableStateOf(editing?.customerId) }
    // Base ids are the comparison point for the change diff. The pickers write only the live
    // values, so the base keeps the initial value.
    var baseCategoryId by remember { mutableStateOf(editing?.categoryId) }
    // The technician prefers assignedTo and falls back to assignedToId.
    var baseAssignedTo by remember { mutableStateOf(editing?.let { it.assignedTo ?: it.assignedToId }) }
    // The live technician starts equal to the base, so an untouched picker adds no change.
    var assignedTo by remember { mutableStateOf(baseAssignedTo) }
    val showTechPickerState = remember { mutableStateOf(false) }
    var showTechPicker by showTechPickerState
    // Server-side field errors from a save.
    val serverErrors = remember { mutableStateOf(FormFieldErrors()) }

    // Customer search query and its hits.
    val custQueryState = remember { mutableStateOf("") }
    // Each new query restarts the debounced search effect keyed on it.
    var custQuery by custQueryState
    val custHitsState = remember { mutableStateOf<List<InterventionCustomerHit>>(emptyList()) }
    var custHits by custHitsState
    var categories by remember { mutableStateOf<List<InterventionCategoryDto>>(emptyList()) }
    val categoryIdState = remember { mutableStateOf(editing?.categoryId) }
    var categoryId by categoryIdState
    val showCategoryPickerState = remember { mutableStateOf(false) }
    var showCategoryPicker by showCategoryPickerState
    val dateState = remember {
        // The date comes from the edited intervention (normalized by InterventionEdit.date), then
        // from the prefill, then from today. LocalDate.toString gives an ISO yyyy-MM-dd string.
        mutableStateOf(editing?.let { InterventionEdit.date(it.date) } ?: julesPrefill?.date ?: LocalDate.now().toString())
    }
    var date by dateState
    val pickingDateState = remember { mutableStateOf(false) }
    var pickingDate by pickingDateState
    // The times follow the same order: edited value, then prefill, then an empty string meaning no
    // time.
    val startTimeState = remember { mutableStateOf(editing?.let { InterventionEdit.time(it.startTime) } ?: julesPrefill?.startTime ?: "") }
    var startTime by startTimeState
    val endTimeState = remember { mutableStateOf(editing?.let { InterventionEdit.time(it.endTime) } ?: julesPrefill?.endTime ?: "") }
    var endTime by endTimeState
    val locationState = remember { mutableStateOf(editing?.location ?: julesPrefill?.location ?: "") }
    var location by locationState
    val descriptionState = remember { mutableStateOf(editing?.description ?: julesPrefill?.description ?: "") }
    var description by descriptionState
    // Cached schema first; refreshed below.
    var schema by remember { mutableStateOf(ServerFormSchemaStore.cached(auth.session, "intervention", formMode)) }
    // Status: edit base wins, then the schema default, then the settings default, then "draft".
    val statusState = remember {
        // This is evaluated once, with whatever cached schema exists at first composition. A
        // schema loaded later reaches the status only through the refresh effect below.
        mutableStateOf(
            editing?.status?.takeIf { it.isNotBlank() }
                ?: schema?.default("status")
                ?: schema?.settingString("default_status")
                ?: "draft",
        )
    }
    var status by statusState
    // On edit the status counts as touched from the start, so a refreshed schema default never
    // overwrites the stored status.
    val statusTouchedState = remember { mutableStateOf(editing != null) }
    var statusTouched by statusTouchedState

    // Refresh the schema; a fresh default status applies only while the status is untouched.
    LaunchedEffect(Unit) {
        // The effect is keyed on Unit, so it runs once each time the sheet enters composition.
        // Without a session the cached schema stays.
        val s = auth.session ?: return@LaunchedEffect
        // The capability name for intervention forms is checked against the session, and the
        // Boolean result goes into the schema load.
        val tenantWide = ServerForms.capability("intervention")
        // A null load result leaves the cached schema in place.
        ServerFormSchemaStore.load(s, "intervention", formMode, auth.hasCapability(tenantWide))?.let { fresh ->
            schema = fresh
            if (!statusTouched) {
                (fresh.default("status") ?: fresh.settingString("default_status"))?.let { status = it }
            }
        }
    }

    // The list is seeded once from the edited intervention. It is a snapshot list, so adding or
    // removing lines recomposes the total and canSave.
    val items = remember {
        mutableStateListOf<InterventionItemInput>().apply {
            if (editing != null) addAll(InterventionEdit.items(editing))
        }
    }
    // Null tells the item sheet to append a new line; an index tells itemSubmitted to replace that
    // line.
    val editingIndexState = remember { mutableStateOf<Int?>(null) } // null = add
    var editingIndex by editingIndexState
    val showItemSheetState = remember { mutableStateOf(false) }
    var showItemSheet by showItemSheetState
    val savingState = remember { mutableStateOf(false) }
    var saving by savingState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState

    // The schema is copied into a local val so it smart-casts and stays the same for this whole
    // composition.
    val sc = schema
    // Rebuilt on every recomposition. Keys are the server field names, ids are sent as strings and
    // items as maps; validation, the diff, labels and error mapping all read this map.
    val formValues: Map<String, Any?> = mapOf(
        "customer_id" to customerId?.toString(),
        "category_id" to categoryId?.toString(),
        "intervention_date" to date,
        "start_time" to startTime,
        "end_time" to endTime,
        "location" to location,
        "description" to description,
        "status" to status,
        "items" to items.map { it.toMap() },
    ) + if (editing != null && sc != null && sc.has("assigned_to")) {
        // The technician key is present only on edit and only when the schema declares
        // assigned_to. On create it is never part of the values.
        mapOf("assigned_to" to assignedTo?.toString())
    } else {
        emptyMap()
    }
    // This is null on create, so validation gets no originals and the changes map stays empty.
    val originalValues = editing?.let { InterventionEdit.original(it, baseCategoryId, baseCustomerId, baseAssignedTo) }
    // Items are left out of the originals passed to validate. Without a schema no validation runs
    // and the error map is empty.
    val fieldErrors = sc?.validate(formValues, originalValues?.minus("items")) ?: emptyMap()
    // The diff keeps only keys the schema marks editable. Without a schema every key counts as
    // editable.
    val changes = originalValues?.let { orig ->
        InterventionEdit.changes(orig, formValues) { k -> sc?.isEditable(k) ?: true }
    } ?: emptyMap()
    // The lock is identified by type, uuid and reference, all null on create. The lambda reads the
    // current values when the lock asks for them.
    val editLock = rememberEditLock("intervention", editing?.uuid, editing?.reference) { formValues }

    // Without a schema a local rule applies: a customer, a non-blank date, at least one item and
    // no save in progress. With a schema, its field errors and canSubmit decide. In both branches
    // an edit with an empty change map keeps Save disabled.
    val canSave = if (sc == null) {
        customerId != null && date.isNotBlank() && items.isNotEmpty() && !saving &&
            (editing == null || changes.isNotEmpty())
    } else {
        fieldErrors.isEmpty() && sc.canSubmit && !saving && (editing == null || changes.isNotEmpty())
    } && editLock.canSave

    // Status options come from the schema. When it offers none, five fixed statuses with local
    // labels are used.
    val statusOptions = sc?.options("status", emptyList())?.takeIf { it.isNotEmpty() }
        ?: listOf("draft", "scheduled", "in_progress", "completed", "validated").map { it to interventionStatusLabel(it) }
    // Categories from the repository win, and a null name shows as "Catégorie #id". If that list
    // is empty, schema options whose keys parse as Long are used, and non-numeric keys are
    // dropped.
    val categoryOptions = categories.map { it.id to (it.name ?: "Catégorie #${it.id}") }
        .ifEmpty {
            (sc?.options("category_id", emptyList()) ?: emptyList())
                .mapNotNull { (k, v) -> k.toLongOrNull()?.let { it to v } }
        }
    // Technicians come only from the schema, so with no schema the picker list is empty. Keys that
    // do not parse as Long are dropped.
    val techOptions = (sc?.options("assigned_to", emptyList()) ?: emptyList())
        .mapNotNull { (k, v) -> k.toLongOrNull()?.let { it to v } }
    // Pre-tax total with the line discount applied. For example, quantity 2 at 50 with 10% off
    // gives 2 × 50 × 0.9 = 90.0.
    val totalHt = items.sumOf { it.quantity * it.unitPriceHt * (1 - it.discountPercent / 100.0) }

    // Categories lookup; a failure leaves the list empty.
    LaunchedEffect(repo) {
        // Keyed on the repository, so the lookup reruns when the session changes.
        val r = repo ?: return@LaunchedEffect
        // Any failure yields an empty list, and the category options then fall back to the schema.
        categories = runCatching { r.categories() }.getOrDefault(emptyList())
    }

    // Edit base — recover the initial category and technician when their ids are missing, and
    // stamp them into the pickers while those are still untouched.
    LaunchedEffect(categories, sc) {
        // Reruns whenever the categories or the schema change, but only in edit mode.
        val ed = editing ?: return@LaunchedEffect
        // Once a base is recovered, later runs skip it. The picker is filled only while it is
        // still null, so a user choice is never overwritten.
        if (baseCategoryId == null) {
            InterventionEdit.categoryId(ed, categories, sc)?.let { id ->
                if (categoryId == null) categoryId = id
                baseCategoryId = id
            }
        }
        // The technician is recovered the same way: the base is always set, the live picker only
        // when empty.
        if (baseAssignedTo == null) {
            InterventionEdit.assignedTo(ed, sc)?.let { id ->
                if (assignedTo == null) assignedTo = id
                baseAssignedTo = id
            }
        }
    }

    // Edit base — customer: runs only while no customer_id is stored; searches the stored name and
    // keeps a hit pinned by the UUID or the unique name.
    LaunchedEffect(repo, editing) {
        val r = repo ?: return@LaunchedEffect
        val ed = editing ?: return@LaunchedEffect
        // A stored customer id needs no recovery.
        if (ed.customerId != null) return@LaunchedEffect
        val label = ed.customer?.name?.trim()?.takeIf { it.isNotEmpty() } ?: return@LaunchedEffect
        val uuid = ed.customer?.uuid ?: ed.customerUuid
        // A failed search counts as no hits, so nothing is recovered.
        val hits = runCatching { r.searchCustomers(label) }.getOrDefault(emptyList())
        // InterventionEdit.customerFromHits picks the hit from the UUID and the stored name. A
        // null result ends the effect and leaves the base customer id null.
        val match = InterventionEdit.customerFromHits(uuid, label, hits) ?: return@LaunchedEffect
        baseCustomerId = match.id
        // Stamp only while the picker still holds the stored label (untouched).
        if (customerId == null && customerLabel == label) {
            customerId = match.id
            // The UUID already held is kept when the hit carries none.
            customerUuid = match.uuid ?: customerUuid
        }
    }

    // Dark Jules customer resolution state.
    var julesCustomerNote by remember { mutableStateOf<String?>(null) }
    // Writing a new prefill here restarts the resolution effect keyed on it.
    var julesActive by remember { mutableStateOf(julesPrefill) }
    // The banner starts with the note passed in; a dictation fill clears it.
    var julesBanner by remember { mutableStateOf(julesNote) }

    // Dark Jules: resolve the dictated customer — auto-select only a single safe match; the note
    // tells the user what happened.
    LaunchedEffect(repo, julesActive) {
        val r = repo; val pf = julesActive
        if (r == null || pf == null) return@LaunchedEffect
        val ref = pf.customer ?: return@LaunchedEffect
        // A customer that is already chosen is never replaced by the dictated one.
        if (customerId != null) return@LaunchedEffect
        // Customer hits are mapped into candidates for the matcher, which may call this search
        // more than once.
        val resolution = JulesCustomerMatch.run(ref) { q -> r.searchCustomers(q).map { JulesCustomerCandidate(it.id, it.uuid, it.name) } }
        // The id is checked again after the suspending search, since the user may have picked a
        // customer in the meantime.
        if (resolution is JulesCustomerResolution.Matched && customerId == null) {
            customerId = resolution.candidate.id
            customerUuid = resolution.candidate.uuid
            customerLabel = resolution.candidate.name
        }
        // A note is set for every outcome, including an automatic match.
        julesCustomerNote = JulesCustomerMatch.note(resolution, ref)
    }

    // Debounced customer search (two characters minimum).
    LaunchedEffect(custQuery) {
        val r = repo ?: return@LaunchedEffect
        val q = custQuery.trim()
        // Queries shorter than two characters clear the hits at once and send no request.
        if (q.length < 2) { custHits = emptyList(); return@LaunchedEffect }
        // The delay is the debounce. A new keystroke changes the query and cancels this run during
        // the delay, so typing "dup" quickly sends only "dup".
        delay(auth.runtime.searchDebounce)
        custHits = try {
            r.searchCustomers(q)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a superseded search stops quietly instead of showing an
            // error.
            throw e
        } catch (e: Exception) {
            // Other failures put the error text in the banner and clear the hits.
            error = auth.errorText(e)
            emptyList()
        }
    }

    // Describes the create fields to the dictation screen. The customer label is built from the
    // current label, and the value is the id or an empty string.
    val julesForm = JulesScreenForm(
        "Nouvelle intervention",
        listOf(
            JulesFormField("customer_id", JulesScreenLogic.customerLabel(customerLabel), "search", customerId?.toString() ?: ""),
            JulesFormField("intervention_date", "Date", "date", date),
            JulesFormField("start_time", "Début", "time", startTime),
            JulesFormField("end_time", "Fin", "time", endTime),
            JulesFormField("location", "Lieu", "text", location),
            JulesFormField("description", "Description", "textarea", description),
        ),
    )
    // The dictation screen is composed only when creating, never when editing.
    if (editing == null) {
        KrmJulesScreen(
            "interventions",
            "new",
            "Nouvelle intervention",
            JulesScreenDecl(form = julesForm),
            true,
            onFill = { fields ->
                for ((key, value) in fields.mapNotNull { f -> f.value?.let { f.name to it } }) {
                    // Fields with a null value were already skipped, and unknown keys fall through
                    // the when.
                    when (key) {
                        "customer_id" -> value.toLongOrNull()?.let { id ->
                            if (id != customerId) {
                                // A different numeric id clears the uuid and label, which belonged
                                // to the previous customer. The same id keeps them, and a
                                // non-numeric value is ignored.
                                customerId = id
                                customerUuid = null
                                customerLabel = null
                            }
                        }
                        "intervention_date" -> date = value
                        "start_time" -> startTime = value
                        "end_time" -> endTime = value
                        "location" -> location = value
                        "description" -> description = value
                    }
                }
                julesCustomerNote = null
                julesBanner = null
            },
        )
    }

    // Skipping the partial state opens the sheet fully expanded.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    KrmModalBottomSheet(onDismiss, sheetState, KrmTheme.pageBackground) {
        // State holders are passed so the content writes fields directly. The three lambdas bind
        // the current schema and values for labels, editability and clipping.
        InterventionCreateSheetContent(
            editing, onDismiss, editLock, sc, categoryOptions, techOptions, items, fieldErrors, formValues, canSave, changes,
            julesBanner, julesCustomerNote, error, dateState, startTimeState, endTimeState, locationState, descriptionState,
            customerLabelState, customerIdState, customerUuidState, serverErrors, custQueryState, custHitsState, categoryId,
            showCategoryPickerState, pickingDateState, assignedTo, showTechPickerState, statusOptions, statusState,
            statusTouchedState, editingIndexState, showItemSheetState, totalHt, saving,
            { k, f -> label(sc, formValues, k, f) }, { isEditable(sc, it) }, { k, old, s -> clip(sc, k, old, s) },
        ) {
            // Save gets the canSave and changes computed in this composition.
            save(repo, canSave, editing, scope, customerIdState, changes, editLock, onUpdated, formValues, auth, savingState, errorState,
                serverErrors, items, onCreated, categoryIdState, dateState, startTimeState, endTimeState, locationState, descriptionState,
                statusState, sc)
        }
    }
    if (showCategoryPicker) {
        com.renmefen.mobile.ui.components.KrmSearchPickerSheet(
            "Catégorie",
            categoryOptions.map { (id, label) -> KrmPickerItem(id, label) },
            categoryId,
            { showCategoryPicker = false },
            "Rechercher une catégorie…",
            "Aucune",
        ) { categoryId = it; showCategoryPicker = false }
    }
    if (pickingDate) {
        com.renmefen.mobile.ui.components.KrmDatePickerDialog(date, { pickingDate = false }) { v ->
            date = v ?: date
            pickingDate = false
        }
    }
    if (showTechPicker) {
        com.renmefen.mobile.ui.components.KrmSearchPickerSheet(
            "Technicien",
            techOptions.map { (id, label) -> KrmPickerItem(id, label) },
            assignedTo,
            { showTechPicker = false },
            "Rechercher un technicien…",
            "Aucun",
        ) { assignedTo = it; showTechPicker = false }
    }
    if (showItemSheet) {
        // getOrNull makes a stale index give no existing line, so the sheet opens empty.
        val existing = editingIndex?.let { items.getOrNull(it) }
        InterventionItemLineSheet(
            customerUuid,
            existing,
            { showItemSheet = false },
            { built -> itemSubmitted(items, editingIndexState, showItemSheetState, built) },
            sc,
        )
    }
}

// This file is part of the InterventionCreateSheet top-level functions. It shows small
// readers and writers for the sheet's delegated state, plus helpers that pick a label,
// decide whether a field is editable, and clip a value against the server form schema.

private fun readCustomerId(customerIdDelegate: MutableState<Long?>): Long? {
    return customerIdDelegate.value
}

private fun writeCustomerId(customerIdDelegate: MutableState<Long?>, value: Long?) {
    // Null is stored as-is, with no check.
    customerIdDelegate.value = value
}

private fun writeCustomerUuid(customerUuidDelegate: MutableState<String?>, value: String?) {
    customerUuidDelegate.value = value
}

private fun readCustomerUuid(customerUuidDelegate: MutableState<String?>): String? {
    return customerUuidDelegate.value
}

private fun readCustomerLabel(customerLabelDelegate: MutableState<String?>): String? {
    return customerLabelDelegate.value
}

private fun writeCustomerLabel(customerLabelDelegate: MutableState<String?>, value: String?) {
    customerLabelDelegate.value = value
}

private fun readBaseCustomerId(baseCustomerIdDelegate: MutableState<Long?>): Long? {
    return baseCustomerIdDelegate.value
}

private fun writeBaseCustomerId(baseCustomerIdDelegate: MutableState<Long?>, value: Long?) {
    baseCustomerIdDelegate.value = value
}

private fun readBaseCategoryId(baseCategoryIdDelegate: MutableState<Long?>): Long? {
    return baseCategoryIdDelegate.value
}

private fun writeBaseCategoryId(baseCategoryIdDelegate: MutableState<Long?>, value: Long?) {
    baseCategoryIdDelegate.value = value
}

private fun readBaseAssignedTo(baseAssignedToDelegate: MutableState<Long?>): Long? {
    return baseAssignedToDelegate.value
}

private fun writeBaseAssignedTo(baseAssignedToDelegate: MutableState<Long?>, value: Long?) {
    baseAssignedToDelegate.value = value
}

private fun readAssignedTo(assignedToDelegate: MutableState<Long?>): Long? {
    return assignedToDelegate.value
}

private fun writeAssignedTo(assignedToDelegate: MutableState<Long?>, value: Long?) {
    assignedToDelegate.value = value
}

private fun readShowTechPicker(showTechPickerDelegate: MutableState<Boolean>): Boolean {
    return showTechPickerDelegate.value
}

private fun writeShowTechPicker(showTechPickerDelegate: MutableState<Boolean>, value: Boolean) {
    showTechPickerDelegate.value = value
}

private fun readServerErrors(serverErrorsDelegate: MutableState<FormFieldErrors?>): FormFieldErrors? {
    return serverErrorsDelegate.value
}

private fun writeServerErrors(serverErrorsDelegate: MutableState<FormFieldErrors?>, errors: FormFieldErrors?) {
    serverErrorsDelegate.value = errors
}

private fun readCustQuery(custQueryDelegate: MutableState<String?>): String? {
    return custQueryDelegate.value
}

private fun writeCustQuery(custQueryDelegate: MutableState<String?>, value: String?) {
    custQueryDelegate.value = value
}

private fun readCustHits(custHitsDelegate: MutableState<List<InterventionCustomerHit>>): List<InterventionCustomerHit> {
    return custHitsDelegate.value
}

private fun writeCustHits(custHitsDelegate: MutableState<List<InterventionCustomerHit>>, list: List<InterventionCustomerHit>) {
    custHitsDelegate.value = list
}

private fun readCategories(categoriesDelegate: MutableState<List<InterventionCategoryDto>>): List<InterventionCategoryDto> {
    return categoriesDelegate.value
}

private fun writeCategories(categoriesDelegate: MutableState<List<InterventionCategoryDto>>, list: List<InterventionCategoryDto>) {
    categoriesDelegate.value = list
}

private fun readCategoryId(categoryIdDelegate: MutableState<Long?>): Long? {
    return categoryIdDelegate.value
}

private fun writeCategoryId(categoryIdDelegate: MutableState<Long?>, value: Long?) {
    categoryIdDelegate.value = value
}

private fun readShowCategoryPicker(showCategoryPickerDelegate: MutableState<Boolean>): Boolean {
    return showCategoryPickerDelegate.value
}

private fun writeShowCategoryPicker(showCategoryPickerDelegate: MutableState<Boolean>, value: Boolean) {
    showCategoryPickerDelegate.value = value
}

private fun readDate(dateDelegate: MutableState<String?>): String? {
    return dateDelegate.value
}

private fun writeDate(dateDelegate: MutableState<String?>, value: String?) {
    dateDelegate.value = value
}

private fun readPickingDate(pickingDateDelegate: MutableState<Boolean>): Boolean {
    return pickingDateDelegate.value
}

private fun writePickingDate(pickingDateDelegate: MutableState<Boolean>, value: Boolean) {
    pickingDateDelegate.value = value
}

private fun readStartTime(startTimeDelegate: MutableState<String?>): String? {
    return startTimeDelegate.value
}

private fun writeStartTime(startTimeDelegate: MutableState<String?>, value: String?) {
    startTimeDelegate.value = value
}

private fun readEndTime(endTimeDelegate: MutableState<String?>): String? {
    return endTimeDelegate.value
}

private fun writeEndTime(endTimeDelegate: MutableState<String?>, value: String?) {
    endTimeDelegate.value = value
}

private fun readLocation(locationDelegate: MutableState<String?>): String? {
    return locationDelegate.value
}

private fun writeLocation(locationDelegate: MutableState<String?>, value: String?) {
    locationDelegate.value = value
}

private fun readDescription(descriptionDelegate: MutableState<String?>): String? {
    return descriptionDelegate.value
}

private fun writeDescription(descriptionDelegate: MutableState<String?>, value: String?) {
    descriptionDelegate.value = value
}

private fun readSchema(schemaDelegate: MutableState<ServerFormSchema?>): ServerFormSchema? {
    return schemaDelegate.value
}

private fun writeSchema(schemaDelegate: MutableState<ServerFormSchema?>, schema: ServerFormSchema?) {
    schemaDelegate.value = schema
}

private fun readStatus(statusDelegate: MutableState<String?>): String? {
    return statusDelegate.value
}

private fun writeStatus(statusDelegate: MutableState<String?>, value: String?) {
    statusDelegate.value = value
}

private fun readStatusTouched(statusTouchedDelegate: MutableState<Boolean>): Boolean {
    return statusTouchedDelegate.value
}

private fun writeStatusTouched(statusTouchedDelegate: MutableState<Boolean>, value: Boolean) {
    statusTouchedDelegate.value = value
}

private fun readEditingIndex(editingIndexDelegate: MutableState<Int?>): Int? {
    return editingIndexDelegate.value
}

private fun writeEditingIndex(editingIndexDelegate: MutableState<Int?>, value: Int?) {
    editingIndexDelegate.value = value
}

private fun readShowItemSheet(showItemSheetDelegate: MutableState<Boolean>): Boolean {
    return showItemSheetDelegate.value
}

private fun writeShowItemSheet(showItemSheetDelegate: MutableState<Boolean>, value: Boolean) {
    showItemSheetDelegate.value = value
}

private fun readSaving(savingDelegate: MutableState<Boolean>): Boolean {
    return savingDelegate.value
}

private fun writeSaving(savingDelegate: MutableState<Boolean>, value: Boolean) {
    savingDelegate.value = value
}

private fun readError(errorDelegate: MutableState<String?>): String? {
    return errorDelegate.value
}

private fun writeError(errorDelegate: MutableState<String?>, value: String?) {
    errorDelegate.value = value
}

/**
 * Asks the schema for the label marked for the current values; without a schema the fallback text
 * is shown.
 */
private fun label(sc: ServerFormSchema?, formValues: Map<String, Any?>, key: String, fallback: String) = sc?.labelWithMark(key, fallback, formValues) ?: fallback

/**
 * Without a schema every field is editable.
 */
private fun isEditable(sc: ServerFormSchema?, key: String) = sc?.isEditable(key) ?: true

/**
 * Lets the schema constrain the new text against the old; without a schema the new text passes
 * unchanged.
 */
private fun clip(sc: ServerFormSchema?, key: String, old: String, s: String) = sc?.clip(key, old, s) ?: s

private fun readJulesCustomerNote(julesCustomerNoteDelegate: MutableState<String?>): String? {
    return julesCustomerNoteDelegate.value
}

private fun writeJulesCustomerNote(julesCustomerNoteDelegate: MutableState<String?>, value: String?) {
    julesCustomerNoteDelegate.value = value
}

private fun readJulesActive(julesActiveDelegate: MutableState<JulesCreatePrefill?>): JulesCreatePrefill? {
    return julesActiveDelegate.value
}

private fun writeJulesActive(julesActiveDelegate: MutableState<JulesCreatePrefill?>, prefill: JulesCreatePrefill?) {
    julesActiveDelegate.value = prefill
}

private fun readJulesBanner(julesBannerDelegate: MutableState<String?>): String? {
    return julesBannerDelegate.value
}

private fun writeJulesBanner(julesBannerDelegate: MutableState<String?>, value: String?) {
    julesBannerDelegate.value = value
}

// Saves the form: patches the edited intervention with the changed fields, or creates a new one
// from the form state. Server errors are mapped onto the fields and summarized in the banner.
internal fun save(
    repo: InterventionRepository?,
    canSave: Boolean,
    editing: InterventionDetail?,
    scope: CoroutineScope,
    customerId: MutableState<Long?>,
    changes: Map<String, Any?>,
    editLock: EditLockController,
    onUpdated: (InterventionDetail) -> Unit,
    formValues: Map<String, Any?>,
    store: AuthStore,
    saving: MutableState<Boolean>,
    error: MutableState<String?>,
    serverErrors: MutableState<FormFieldErrors>,
    items: SnapshotStateList<InterventionItemInput>,
    onCreated: (InterventionDetail) -> Unit,
    categoryId: MutableState<Long?>,
    date: MutableState<String>,
    startTime: MutableState<String>,
    endTime: MutableState<String>,
    location: MutableState<String>,
    description: MutableState<String>,
    status: MutableState<String>,
    sc: ServerFormSchema?,
) {
    // Save returns without any state change when there is no repository, when canSave is false or
    // a save is already running, or, when creating, when there is no customer. The saving flag is
    // never set in that case.
    val r = repo ?: return
    // Checking the flag stops a second tap from launching a second request while one is running.
    if (!canSave || saving.value) return
    if (editing != null) {
        // The flag is raised before launching, so it is already set when the next tap arrives.
        saving.value = true
        scope.launch {
            error.value = null
            serverErrors.value = FormFieldErrors()
            try {
                // The patch sends only the changed fields, keyed by the edited intervention's
                // UUID.
                val saved = r.patch(editing.uuid, changes)
                // The lock is marked saved before the caller is told about the update.
                editLock.markSaved()
                onUpdated(saved)
            } catch (e: Exception) {
                // Server errors are mapped onto the current form values, and the banner is built
                // from them plus the generic error text.
                serverErrors.value = FormFieldErrors.of(e, formValues)
                error.value = serverErrors.value.banner(FormFieldKeys.INTERVENTION, store.errorText(e))
            }
            // The catch does not rethrow, so the flag is cleared after both a success and a caught
            // failure.
            saving.value = false
        }
        return
    }
    // The create path also requires a customer before the flag is raised.
    val cid = customerId.value ?: return
    saving.value = true
    scope.launch {
        error.value = null
        serverErrors.value = FormFieldErrors()
        try {
            // A blank status falls back to the settings default and then "draft". This chain does
            // not consult the schema's status default.
            val resolvedStatus = status.value.takeIf { it.isNotBlank() }
                ?: sc?.settingString("default_status")
                ?: "draft"
            val made = r.create(
                cid,
                categoryId.value,
                date.value,
                startTime.value.trim().takeIf { it.isNotBlank() },
                endTime.value.trim().takeIf { it.isNotBlank() },
                location.value.trim().takeIf { it.isNotBlank() },
                description.value.trim().takeIf { it.isNotBlank() },
                resolvedStatus,
                null,
                items.toList(),
                { key -> sc?.isEditable(key) ?: true },
            )
            onCreated(made)
        } catch (e: Exception) {
            serverErrors.value = FormFieldErrors.of(e, formValues)
            error.value = serverErrors.value.banner(FormFieldKeys.INTERVENTION, store.errorText(e))
        }
        saving.value = false
    }
}

/**
 * Applies the fields Jules extracted to the intervention create form: every value the prefill
 * resolves overwrites its field, fields without a value stay untouched. The banner shows the
 * fill summary from [JulesScreenLogic.fillBanner].
 */
private fun applyJulesPrefill(
    julesForm: JulesScreenForm,
    date: MutableState<String>,
    startTime: MutableState<String>,
    endTime: MutableState<String>,
    location: MutableState<String>,
    description: MutableState<String>,
    customerId: MutableState<Long?>,
    customerUuid: MutableState<String?>,
    customerLabel: MutableState<String?>,
    julesCustomerNote: MutableState<String?>,
    julesActive: MutableState<JulesCreatePrefill?>,
    julesBanner: MutableState<String?>,
    fields: List<JulesFillField>,
) {
    // Builds an intervention prefill from the dictated fields.
    val prefill = JulesCreatePrefill.make(
        fields,
        JulesCreateForm.Intervention,
    )
    prefill.date?.let { date.value = it }
    prefill.startTime?.let { startTime.value = it }
    prefill.endTime?.let { endTime.value = it }
    prefill.location?.let { location.value = it }
    prefill.description?.let { description.value = it }
    // A customer named by Jules resets the current customer selection.
    if (prefill.customer != null) {
        // Clearing the customer id matters because the resolution effect returns early while a
        // customer is set.
        customerId.value = null
        customerUuid.value = null
        customerLabel.value = null
        julesCustomerNote.value = null
    }
    // Storing the prefill restarts the resolution effect keyed on it.
    julesActive.value = prefill
    // The banner summary is built from the dictated fields against the form description.
    julesBanner.value = JulesScreenLogic.fillBanner(
        fields, julesForm,
    )
}

/**
 * Outcome of the nested item sheet: replaces the item being edited, or appends a new one, and
 * closes the sheet.
 */
private fun itemSubmitted(
    items: SnapshotStateList<InterventionItemInput>,
    editingIndex: MutableState<Int?>,
    showItemSheet: MutableState<Boolean>,
    item: InterventionItemInput,
) {
    val index = editingIndex.value
    // An index outside the list appends instead. For example, index 3 with three items adds a
    // fourth line.
    if (index != null && index in items.indices) {
        items[index] = item
    } else {
        items.add(item)
    }
    // Only the sheet flag is cleared here; the editing index keeps its value until the next open
    // sets it.
    showItemSheet.value = false
}
