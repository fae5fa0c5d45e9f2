/*
 * Shows a modal bottom sheet that builds a leave request and submits it for the current session. A
 * cached server form schema seeds the first composition, a reload per session replaces it, and a
 * later schema fills only the fields still empty. Every recomposition rebuilds the field list from
 * the schema's visibility and required rules, falling back to fixed labels when there is no
 * schema. Submitting validates through the schema, sends the request from a coroutine and hands
 * the created item to onCreated. The type picker and date dialog are separate overlays driven by
 * the pickType and picking state.
 */
package com.renmefen.mobile.ui.leaves

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmDatePickerDialog
import com.renmefen.mobile.ui.components.KrmModalBottomSheet
import com.renmefen.mobile.ui.components.KrmPickerItem
import com.renmefen.mobile.ui.components.KrmSearchPickerSheet
import com.renmefen.mobile.ui.components.rememberFilePicker
import com.renmefen.mobile.ui.forms.FormFieldErrors
import com.renmefen.mobile.ui.forms.ServerFormSchemaStore
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.launch

/**
 * Feuille modale de demande de congé : type choisi dans `KrmSearchPickerSheet`, dates dans
 * `KrmDatePickerDialog`.
 *
 * Le schéma de formulaire serveur (`ServerFormSchemaStore`) fournit les défauts (type, dates), la date
 * minimale et les limites des pièces jointes ; sans options de type dans le schéma, la liste vient de
 * `types`.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LeaveRequestSheet(
    types: List<LeaveTypeRef>,
    today: String,
    rules: LeaveRules? = null,
    onDismiss: () -> Unit,
    onCreated: (LeaveItem) -> Unit,
) {
    val store = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    // The repository is rebuilt when the session changes and is null without one, so a submit with
    // no session ends in the error message.
    val repo = remember(store.session) { store.session?.let { LeaveRepository(it) } }
    // Schéma de formulaire serveur : valeur en cache d'abord, puis chargement pour la session.
    var schema by remember {
        // This is read only at first composition because remember has no key; later session
        // changes reach the schema only through the effect below.
        mutableStateOf(ServerFormSchemaStore.cached(store.session, "leave_request", "create"))
    }
    // This reruns on each session change, and a null result from load keeps the schema already
    // held.
    LaunchedEffect(store.session) {
        store.session?.let { session ->
            val cap = store.hasCapability("forms.schema.leave_request")
            ServerFormSchemaStore.load(session, "leave_request", "create", cap)?.let { schema = it }
        }
    }
    val formSchema = schema
    val minStart = LeaveRequestForm.minStart(formSchema, today)
    // Libellés de type : options du schéma à valeur numérique, sinon le catalogue des types.
    val typeOptions = formSchema?.field("leave_type_id")?.options?.takeIf { it.isNotEmpty() }
    val typeItems = if (typeOptions != null) {
        // Options whose value is not a number are dropped, and an empty option list falls back to
        // the types catalogue.
        typeOptions.mapNotNull { option ->
            option.value.toLongOrNull()?.let { KrmPickerItem(it, option.label) }
        }
    } else {
        // A type with no name is labelled by id, so id 7 shows as "Type #7".
        types.map { KrmPickerItem(it.id, it.name ?: "Type #${it.id}") }
    }
    // These initial values use whatever schema exists at first composition, which may be the
    // cached one or null.
    var typeId by remember {
        mutableStateOf(LeaveRequestForm.defaultType(formSchema, typeItems.map { it.key }))
    }
    var start by remember { mutableStateOf(LeaveRequestForm.defaultDate(formSchema, "start_date")) }
    var end by remember { mutableStateOf(LeaveRequestForm.defaultDate(formSchema, "end_date")) }
    // When a schema arrives later, only empty fields are filled, so a type or date the user has
    // already chosen is kept.
    LaunchedEffect(formSchema) {
        if (formSchema == null) return@LaunchedEffect
        if (typeId == null) typeId = LeaveRequestForm.defaultType(formSchema, typeItems.map { it.key })
        if (start.isBlank()) start = LeaveRequestForm.defaultDate(formSchema, "start_date")
        if (end.isBlank()) end = LeaveRequestForm.defaultDate(formSchema, "end_date")
    }
    var reason by remember { mutableStateOf("") }
    // The justification level follows the selected type and sets the attachment label and
    // description.
    val level = LeaveJustification.level(typeId, types, formSchema)
    val maxPj = LeaveJustification.maxFiles(formSchema, rules)
    var attachments by remember { mutableStateOf(emptyList<ComposerAttachment>()) }
    var pickError by remember { mutableStateOf<String?>(null) }
    val maxKb = LeaveJustification.maxKb(formSchema, rules)
    val mimes = LeaveJustification.tokens(formSchema, rules)
    // Picked files are appended and cut to maxPj: with 2 attached, 2 picked and a limit of 3, only
    // the first of the new files is kept.
    val filePicker = rememberFilePicker(
        multi = true,
        maxKb = maxKb,
        allowedExtensions = mimes,
        onError = { pickError = it },
    ) { picked -> attachments = (attachments + picked).take(maxPj) }
    var picking by remember { mutableStateOf<String?>(null) }
    var pickType by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var submitError by remember { mutableStateOf<String?>(null) }
    var fieldErrs by remember { mutableStateOf(FormFieldErrors()) }

    // This map is rebuilt on every recomposition and feeds both the visibility checks and
    // validation; the attachment entry is a count, not the files.
    val requiredValues = mapOf(
        "leave_type_id" to typeId, "start_date" to start, "end_date" to end,
        "reason" to reason, "attachment" to attachments.size,
    )
    KrmModalBottomSheet(onDismiss = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), containerColor = KrmTheme.cardBackground) {
        // With no schema, every field is visible and none is required.
        val visible = { key: String -> formSchema?.isVisible(key, requiredValues[key]) ?: true }
        val required = { key: String -> formSchema?.isRequired(key) ?: false }
        val invisibleLabel = if (level == LeaveJustification.Level.REQUIRED) "Justificatif requis" else "Justificatif joint"
        val fields = buildList {
            if (visible("leave_type_id")) add(KrmFormField(
                "leave_type_id", formSchema?.label("leave_type_id") ?: "Type de congé",
                typeItems.firstOrNull { it.key == typeId }?.label ?: "",
                type = KrmFieldType.Dropdown, options = typeItems, required = required("leave_type_id"),
                onClick = { pickType = true; fieldErrs = fieldErrs.cleared("leave_type_id") },
            ))
            if (visible("start_date")) add(KrmFormField(
                "start_date", formSchema?.label("start_date") ?: "Du",
                start, type = KrmFieldType.Date, required = required("start_date"),
                placeholderText = formSchema?.hint("start_date"),
                onClick = { picking = "start"; fieldErrs = fieldErrs.cleared("start_date") },
            ))
            if (visible("end_date")) add(KrmFormField(
                "end_date", formSchema?.label("end_date") ?: "Au",
                end, type = KrmFieldType.Date, required = required("end_date"),
                placeholderText = formSchema?.hint("end_date"),
                onClick = { picking = "end"; fieldErrs = fieldErrs.cleared("end_date") },
            ))
            if (visible("reason")) add(KrmFormField(
                "reason", formSchema?.label("reason") ?: "Motif", reason.toString(),
                type = KrmFieldType.Text, placeholderText = formSchema?.hint("reason"),
                onValueChange = { reason = it; fieldErrs = fieldErrs.cleared("reason") }, error = fieldErrs["reason"],
            ))
            if (visible("attachment")) add(KrmFormField(
                "attachment", formSchema?.label("attachment") ?: invisibleLabel, displayValue = "",
                type = KrmFieldType.Invisible,
                invisibleDescription = if (level == LeaveJustification.Level.REQUIRED) "Joindre un justificatif obligatoire." else "Joindre un justificatif.",
                invisibleItems = attachments, maxItems = maxPj,
                invisibleActions = KrmInvisibleActions(supportsCamera = CameraCapture.isAvailable, onTapAdd = { filePicker.pickDocuments() }, onTapCamera = { filePicker.pickImages() }),
                onItemClick = { it.remove(); pickError = null },
            ))
            // Validation may return cleaned values that take precedence over the raw state.
            // Without a schema there are no errors and the values pass through unchanged. A
            // missing type, busy state, blank dates, or a blank reason while the reason is visible
            // returns with no message shown.
            if (visible("submit")) add(KrmFormField(
                "submit", formSchema?.label("submit") ?: "Soumettre la demande", "",
                type = KrmFieldType.Text, onClick = {
                    val (errs, cleaned) = formSchema?.validate(requiredValues) ?: (FormFieldErrors() to requiredValues)
                    fieldErrs = errs; if (errs.hasErrors) return@KrmFormField
                    val typeOk = (cleaned["leave_type_id"] ?: typeId)?.toLong() ?: return@KrmFormField
                    val startV = cleaned["start_date"] ?: start; val endV = cleaned["end_date"] ?: end
                    if (busy || startV.isBlank() || endV.isBlank() || (visible("reason") && (cleaned["reason"] ?: reason).isBlank())) return@KrmFormField
                    val accepted = LeaveJustification.autoApproves(typeId, types); scope.launch {
                        // busy guards against repeat taps and is reset only on the failure path.
                        busy = true; submitError = null
                        // A blank reason is sent as null, and attachments are cut to maxPj again
                        // before upload; a null result from request or from the missing repository
                        // falls through to the error branch.
                        repo?.request(LeaveRequestPayload(typeId = typeOk, startDate = startV, endDate = endV, reason = (cleaned["reason"] ?: reason).ifBlank { null }),
                            accepted, attachments.take(maxPj))?.let { created ->
                            val item = created.toItem().applyEndpoint(rules?.endpoint)
                            // For an auto-approving type, an item that comes back PENDING is
                            // reported as ACCEPTED. The endpoint from rules is applied first.
                            onCreated(if (accepted && item.status == com.renmefen.mobile.data.LeaveStatus.PENDING) item.copy(status = com.renmefen.mobile.data.LeaveStatus.ACCEPTED) else item)
                        } ?: run { submitError = "Impossible d'enregistrer la demande."; busy = false }
                    }
                },
            ))
            // The error row is read-only and stays until a later submit clears submitError.
            if (!submitError.isNullOrBlank()) add(KrmFormField("err", "err", submitError!!, type = KrmFieldType.Text, isReadOnly = true, placeholderText = null, onClick = null))
        }
        KrmForm(fields = fields, modifier = Modifier.fillMaxWidth())
        // AttachmentPicker shares the same attachment list and pick error as the form field above,
        // so a change in either place shows in both.
        AttachmentPicker(filePicker = filePicker, attachments = attachments, onAttachments = { attachments = it }, error = pickError, onError = { pickError = it })
    }

    // Dismissing the sheet only hides it; a selection updates typeId and so the justification
    // level.
    if (pickType) {
        val selectedType = typeId
        KrmSearchPickerSheet("Type de congé", typeItems, selectedType,
            { pickType = false }, onSelect = { typeId = it })
    }
    // picking names the date slot being edited, "start" or "end". A blank end date seeds the
    // dialog with the start date, or minStart if that is also blank. A blank start seeds with
    // minStart.
    picking?.let { slot ->
        val seed = if (slot == "start") start else end
        KrmDatePickerDialog(seed.ifBlank { if (slot == "end") start.ifBlank { minStart } else minStart }, { picking = null }) {
            // Choosing a start date also fills a blank end date with the same day.
            if (slot == "start") { start = it; if (end.isBlank()) end = it } else end = it
        }
    }
}
