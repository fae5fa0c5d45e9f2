/*
 * Shows a bottom sheet for filing a new leave request: a leave type, start and end dates, an
 * optional reason and, depending on the justification level, attached files. A server form schema
 * controls which fields can be edited, the earliest start date, the file limits and whether
 * submission is allowed. A cached copy of the schema is used first, and a fresh load replaces it
 * when it arrives. Submitting first checks the fields locally and stops with per-field errors if
 * any fail. Otherwise it sends the request on a coroutine and hands the created item to onCreated,
 * or turns the failure into field and banner errors.
 */
package com.renmefen.mobile.ui.leaves

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmDatePickerDialog
import com.renmefen.mobile.ui.components.KrmModalBottomSheet
import com.renmefen.mobile.ui.components.KrmPickerItem
import com.renmefen.mobile.ui.components.KrmPickerRow
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.components.KrmSearchPickerSheet
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.components.PickedFilesField
import com.renmefen.mobile.ui.components.rememberFilePicker
import com.renmefen.mobile.ui.forms.ServerFormSchemaStore
import com.renmefen.mobile.ui.theme.KrmTheme
import androidx.compose.material3.rememberModalBottomSheetState
import com.renmefen.mobile.ui.components.PickedFile
import com.renmefen.mobile.ui.forms.FieldErrorText
import com.renmefen.mobile.ui.forms.FormFieldErrors
import com.renmefen.mobile.ui.forms.FormFieldKeys
import com.renmefen.mobile.ui.forms.ServerFormSchema
import kotlinx.coroutines.launch

@Composable
fun LeaveRequestSheet(
    types: List<LeaveTypeRef>,
    today: String,
    rules: LeaveRules,
    onDismiss: () -> Unit,
    onCreated: (LeaveItem) -> Unit,
) {
    val store: AuthStore = LocalAuthStore.current
    // The repository is rebuilt only when the session changes. It is null when there is no
    // session, and then submit does nothing.
    val repo: LeaveRepository? = remember(store.session) { store.session?.let { LeaveRepository(it) } }
    val scope = rememberCoroutineScope()
    // The cached schema, which may be null, is shown right away so the form does not wait on the
    // network.
    var schemaState by remember { mutableStateOf(ServerFormSchemaStore.cached(store.session, "leave_request", "create")) }
    // Reloads the schema whenever the session changes. A null result leaves the cached schema in
    // place rather than clearing it.
    LaunchedEffect(store.session) { store.session?.let { s -> ServerFormSchemaStore.load(s, "leave_request", "create", store.hasCapability("forms.schema.leave_request"))?.let { schemaState = it } } }
    val sc = schemaState
    var typeIdState by remember { mutableStateOf<Long?>(null) }
    var startState by remember { mutableStateOf(today) }
    var endState by remember { mutableStateOf(today) }
    var reasonState by remember { mutableStateOf("") }
    val attachmentsState = remember { mutableStateOf(emptyList<PickedFile>()) }
    var pickErrorState by remember { mutableStateOf<String?>(null) }
    var pickingState by remember { mutableStateOf<String?>(null) }
    var pickTypeState by remember { mutableStateOf(false) }
    var busyState by remember { mutableStateOf(false) }
    var errorState by remember { mutableStateOf<String?>(null) }
    var fieldErrsState by remember { mutableStateOf(FormFieldErrors()) }
    // These three values are derived again on every recomposition, so they follow the latest
    // schema, the chosen type and the rules.
    val minStart = LeaveRequestForm.minStart(sc, today)
    val level = LeaveJustification.level(typeIdState, types, sc)
    val maxFiles = LeaveJustification.maxFiles(sc, rules)
    // Maps each field key to its current value. It is passed with every error lookup, so the
    // lookup sees the values the form holds now.
    val watched = mapOf(
        FormFieldKeys.TYPE_ID to typeIdState,
        FormFieldKeys.START_DATE to startState,
        FormFieldKeys.END_DATE to endState,
        FormFieldKeys.REASON to reasonState,
    )

    // Whether the server schema lets the user edit the field.
    fun ed(sc: ServerFormSchema?, key: String) = LeaveRequestForm.editable(sc, key)

    // The field's error line, from the last local check or server reply.
    @Composable
    fun Err(key: String) = FieldErrorText(fieldErrsState.message(key, watched))

    // Validates first, then sends. Network work happens only when no local issue was found.
    fun submit() {
        if (repo == null) return
        val r = repo
        // Matches the button's enabled flag, so a submit cannot slip through when the schema
        // forbids it.
        if (!LeaveRequestForm.canSubmit(sc)) return

        // Attachment problems are added under the key "attachment", the same key the error line
        // under the file field reads.
        val issues = LeaveRequestForm.issues(
            sc, typeIdState, startState, endState, reasonState, minStart,
        ).toMutableMap()
        LeaveJustification.issue(
            level, attachmentsState.value.size, maxFiles,
        )?.let { issues["attachment"] = it }
        // A local failure sets field errors and a summary banner and returns before busyState is
        // touched, so the button never shows loading.
        if (issues.isNotEmpty()) {
            fieldErrsState = FormFieldErrors.local(issues, watched)
            errorState = fieldErrsState.banner(FormFieldKeys.LEAVE_REQUEST)
            return
        }

        // Clears the errors from any earlier attempt before the new send starts.
        busyState = true; errorState = null; fieldErrsState = FormFieldErrors()
        // Keeps the values as they were at send time, so server errors are matched against what
        // was actually sent, even if the user edits fields meanwhile.
        val sent = watched
        scope.launch {
            try {
                val body = LeaveRequestForm.body(sc, typeIdState, startState, endState, reasonState)
                // The request and its files go in one call.
                val created = if (!LeaveJustification.show(level) || attachmentsState.value.isEmpty()) {
                    r.create(body)
                } else {
                    r.createWithFiles(LeaveRequestForm.fields(body), attachmentsState.value)
                }
                onCreated(created)
            } catch (e: Exception) {
                // The exception is turned into per-field errors. The banner gets
                // store.errorText(e) as its second argument.
                fieldErrsState = FormFieldErrors.of(e, sent)
                errorState = fieldErrsState.banner(
                    FormFieldKeys.LEAVE_REQUEST, store.errorText(e),
                )
            }
            // Runs after both success and a caught failure, so the button leaves its loading state
            // either way.
            busyState = false
        }
    }

    // Ajout de justificatifs (appareil photo, galerie, fichier), plafonné à maxFiles.
    val picker = rememberFilePicker(true, LeaveJustification.maxKb(sc, rules), LeaveJustification.tokens(sc, rules), onError = { pickErrorState = it }) { picked ->
        pickErrorState = null
        // New files are appended and the list is cut to maxFiles. For example, with 2 files held,
        // 3 picked and maxFiles 4, the first 4 are kept and the last pick is dropped.
        attachmentsState.value = (attachmentsState.value + picked).take(maxFiles)
    }
    KrmModalBottomSheet(onDismiss, rememberModalBottomSheetState(skipPartiallyExpanded = true), KrmTheme.cardBackground) {
        Text("New leave", style = KrmTheme.headingFont, modifier = Modifier.padding(horizontal = 16.dp))
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 4.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Shows the chosen type's name, or no value when nothing is chosen or the id matches
            // no type.
            KrmPickerRow(
                label = "Leave type",
                value = types.firstOrNull { it.id == typeIdState }?.name,
                enabled = ed(sc, FormFieldKeys.TYPE_ID),
            ) { pickTypeState = true }
            Err(FormFieldKeys.TYPE_ID)
            // A blank date is passed as null, so the row shows no value instead of formatting an
            // empty string.
            KrmPickerRow("From", startState.ifBlank { null }?.let { leaveFmtDate(it) }, enabled = ed(sc, FormFieldKeys.START_DATE)) {
                pickingState = "start"
            }
            Err(FormFieldKeys.START_DATE)
            KrmPickerRow("To", endState.ifBlank { null }?.let { leaveFmtDate(it) }, enabled = ed(sc, FormFieldKeys.END_DATE)) {
                pickingState = "end"
            }
            Err(FormFieldKeys.END_DATE)
            KrmTextField(
                value = reasonState, onValueChange = { reasonState = it }, singleLine = false, placeholder = "Reason (optional)",
                enabled = ed(sc, FormFieldKeys.REASON),
            )
            Err(FormFieldKeys.REASON)

            // Attachments are offered only when the justification level asks for them.
            if (LeaveJustification.show(level)) {
                // The removal callback filters out the tapped file. Adding is turned off once the
                // count reaches maxFiles.
                PickedFilesField(
                    "Justificatif",
                    attachmentsState.value,
                    picker,
                    { f -> attachmentsState.value = attachmentsState.value - f },
                    canAddMore = attachmentsState.value.size < maxFiles,
                )
                FieldErrorText(pickErrorState)
                Err("attachment")
            }
            errorState?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            Spacer(Modifier.height(4.dp))
            KrmPrimaryButton(
                text = "Submit",
                loading = busyState,
                enabled = LeaveRequestForm.canSubmit(sc),
                onClick = { submit() },
            )
        }
    }

    // Opens the searchable type list. A type without a name appears with an empty label.
    if (pickTypeState) {
        KrmSearchPickerSheet(
            title = "Leave type",
            items = types.map { KrmPickerItem(it.id, it.name ?: "") },
            selected = typeIdState,
            onDismiss = { pickTypeState = false },
        ) {
            typeIdState = it
            pickTypeState = false
        }
    }

    // pickingState is "start" or "end" while a dialog is open and names which date the result goes
    // to. Setting it back to null closes the dialog.
    pickingState?.let { which ->
        KrmDatePickerDialog(
            initial = (if (which == "start") startState else endState).takeIf { it.isNotBlank() },
            onDismiss = { pickingState = null },
        ) { picked ->
            pickingState = null
            // A null pick clears the date to an empty string.
            val v = picked ?: ""
            // The dates are compared as strings. A new start later than the end moves the end up
            // to the start, but a new end before the start is left as picked.
            if (which == "start") {
                startState = v
                // Keep the end date from falling before the new start.
                if (v.isNotBlank() && (endState.isBlank() || endState < v)) endState = v
            } else endState = v
        }
    }
}
