/*
 * Drives the leave request form. The sheet composable keeps every field in remembered state and
 * shows a cached leave_request schema at once, swapping in a freshly loaded one when it arrives.
 * It hands that state to LeaveRequestSheetContent and opens the type and date pickers on demand.
 * submitLeaveRequest checks the schema, the dates and the justification rules locally, and either
 * reports field errors with a banner or launches creation. Both paths report through the shared
 * error, fieldErrs and busy holders.
 */
package com.renmefen.mobile.ui.leaves

import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmDatePickerDialog
import com.renmefen.mobile.ui.components.KrmModalBottomSheet
import com.renmefen.mobile.ui.components.KrmPickerItem
import com.renmefen.mobile.ui.components.KrmSearchPickerSheet
import com.renmefen.mobile.ui.components.PickedFile
import com.renmefen.mobile.ui.components.rememberFilePicker
import com.renmefen.mobile.ui.forms.FormFieldErrors
import com.renmefen.mobile.ui.forms.FormFieldKeys
import com.renmefen.mobile.ui.forms.ServerFormSchema
import com.renmefen.mobile.ui.forms.ServerFormSchemaStore
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Feuille « Demander un congé » : l'état du formulaire (schéma serveur `leave_request`), le corps
 * [LeaveRequestSheetContent], puis les choix du type et des dates.
 */
@Composable
fun LeaveRequestSheet(
    types: List<LeaveTypeRef>,
    today: String,
    rules: LeaveRules,
    onDismiss: () -> Unit,
    onCreated: (LeaveItem) -> Unit,
) {
    val store = LocalAuthStore.current
    // Without a session the repository is null, and submitLeaveRequest then returns at once.
    val repo = remember(store.session) { store.session?.let { LeaveRepository(it) } }
    val scope = rememberCoroutineScope()
    // Starting from the cached schema, which may be null, lets the form render before the network
    // reply.
    var schema by remember { mutableStateOf(ServerFormSchemaStore.cached(store.session, LeaveRequestForm.FORM, "create")) }
    // The schema is reloaded when the session changes. A null result keeps the schema already
    // shown.
    LaunchedEffect(store.session) {
        store.session?.let { s ->
            ServerFormSchemaStore.load(s, LeaveRequestForm.FORM, "create", store.hasCapability(LeaveRequestForm.CAPABILITY))
                ?.let { schema = it }
        }
    }
    val typeId = remember { mutableStateOf<Long?>(null) }
    val start = remember { mutableStateOf(today) }
    val end = remember { mutableStateOf(today) }
    val reason = remember { mutableStateOf("") }
    val attachments = remember { mutableStateOf(emptyList<PickedFile>()) }
    val pickError = remember { mutableStateOf<String?>(null) }
    val picking = remember { mutableStateOf<String?>(null) }
    val pickType = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val fieldErrs = remember { mutableStateOf(FormFieldErrors()) }
    // sc gives the rest of this composition one value of the delegated schema.
    val sc = schema
    val typeItems = types.map { KrmPickerItem(it.id, it.name ?: "") }
    // Recalculé à chaque changement de type : la section des justificatifs apparaît ou disparaît.
    val level = LeaveJustification.level(typeId.value, types, sc)
    val maxFiles = LeaveJustification.maxFiles(sc, rules)
    // watched maps each field key to its current value. It is passed to FormFieldErrors so that
    // errors are matched against these values.
    val watched = mapOf(
        FormFieldKeys.TYPE_ID to typeId.value,
        FormFieldKeys.START_DATE to start.value,
        FormFieldKeys.END_DATE to end.value,
        FormFieldKeys.REASON to reason.value,
    )
    // Justificatifs (appareil photo, galerie, fichier), plafonnés à maxFiles.
    val picker = rememberFilePicker(true, LeaveJustification.maxKb(sc, rules), LeaveJustification.tokens(sc, rules), onError = { pickError.value = it }) { picked ->
        pickError.value = null
        // With 2 files held, maxFiles 3 and 2 newly picked, the first 3 are kept and the extra one
        // is dropped without an error.
        attachments.value = (attachments.value + picked).take(maxFiles)
    }
    KrmModalBottomSheet(onDismiss, rememberModalBottomSheetState(skipPartiallyExpanded = true), KrmTheme.cardBackground) {
        // LeaveRequestSheetContent is built from all the holders and then invoked with ().
        LeaveRequestSheetContent(
            sc, typeItems, level, maxFiles, rules, watched, picker, repo, LeaveRequestForm.minStart(sc, today), scope,
            onCreated, store, error, typeId, pickType, fieldErrs, start, picking, end, reason, attachments, pickError, busy,
        )()
    }

    // Choosing a type sets typeId and closes the picker. The next composition recomputes level,
    // which can show or hide the attachment section.
    if (pickType.value) {
        KrmSearchPickerSheet(
            title = "Type de congé",
            items = typeItems,
            selected = typeId.value,
            onDismiss = { pickType.value = false },
        ) {
            typeId.value = it
            pickType.value = false
        }
    }

    // picking holds which date is being edited. "start" edits the start date, and any other
    // non-null value edits the end date.
    picking.value?.let { which ->
        KrmDatePickerDialog(
            initial = (if (which == "start") start.value else end.value).takeIf { it.isNotBlank() },
            onDismiss = { picking.value = null },
        ) { picked ->
            picking.value = null
            // A null pick clears the field to blank instead of keeping the old date.
            val v = picked ?: ""
            // The end date is compared with the new start as text, so a blank end or a lexically
            // smaller end is moved up to the new start.
            if (which == "start") {
                start.value = v
                // La fin ne peut pas précéder le nouveau début.
                if (v.isNotBlank() && (end.value.isBlank() || end.value < v)) end.value = v
            } else end.value = v
        }
    }
}

/**
 * Envoi de la demande : contrôles locaux (schéma, dates, justificatif requis) avant tout appel,
 * puis création, en multipart quand des justificatifs sont joints. Les erreurs du serveur sont
 * rattachées aux valeurs envoyées.
 */
internal fun submitLeaveRequest(
    repo: LeaveRepository?,
    sc: ServerFormSchema?,
    minStart: String,
    level: String,
    maxFiles: Int,
    watched: Map<String, Any?>,
    scope: CoroutineScope,
    typeId: MutableState<Long?>,
    start: MutableState<String>,
    end: MutableState<String>,
    reason: MutableState<String>,
    attachments: MutableState<List<PickedFile>>,
    fieldErrs: MutableState<FormFieldErrors>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    onCreated: (LeaveItem) -> Unit,
    store: AuthStore,
) {
    // A missing repository makes submit a no-op.
    val r = repo ?: return
    // A schema that forbids submission stops here without any message.
    if (!LeaveRequestForm.canSubmit(sc)) return
    val issues = LeaveRequestForm.issues(sc, typeId.value, start.value, end.value, reason.value, minStart).toMutableMap()
    // A missing or excess justification is added under LeaveJustification.FIELD next to the form's
    // own issues.
    LeaveJustification.issue(level, attachments.value.size, maxFiles)?.let { issues[LeaveJustification.FIELD] = it }
    // Local problems stop before any network call. They set both the per-field errors and the
    // banner.
    if (issues.isNotEmpty()) {
        fieldErrs.value = FormFieldErrors.local(issues, watched)
        error.value = fieldErrs.value.banner(FormFieldKeys.LEAVE_REQUEST)
        return
    }
    // Old errors are cleared only once the local checks pass, and busy is set before the coroutine
    // starts.
    busy.value = true; error.value = null; fieldErrs.value = FormFieldErrors()
    scope.launch {
        try {
            // The body is built inside the coroutine from the values the holders have at that
            // moment.
            val body = LeaveRequestForm.body(sc, typeId.value, start.value, end.value, reason.value)
            // Multipart is used only when the justification section is shown and files are held.
            // Files kept from a type whose section is now hidden go through the plain create and
            // are not sent.
            val created = if (!LeaveJustification.show(level) || attachments.value.isEmpty()) r.create(body)
                else r.createWithFiles(LeaveRequestForm.fields(body), attachments.value)
            // onCreated runs before busy is reset.
            onCreated(created)
        } catch (e: Exception) {
            // Server errors are matched against the watched map captured when submit was called.
            fieldErrs.value = FormFieldErrors.of(e, watched)
            error.value = fieldErrs.value.banner(FormFieldKeys.LEAVE_REQUEST, store.errorText(e))
        }
        // busy is reset after both success and failure, so the form becomes usable again.
        busy.value = false
    }
}
