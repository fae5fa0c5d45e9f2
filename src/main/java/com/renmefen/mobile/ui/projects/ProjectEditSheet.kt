/*
 * A bottom sheet for editing a project: it keeps local state for each field, checks it against a
 * server form schema, and sends only the values that changed. The schema starts from a cache and
 * is replaced once it is loaded for the session. It decides which fields can be edited, their
 * labels, the status and priority options, any validation issues and the final payload. save()
 * compares the field state with the project to build the changed fields, checks them locally, then
 * runs the update in a coroutine and turns any failure into per-field messages and a banner. The
 * date and manager pickers open outside the sheet, driven by the picking state.
 */
package com.renmefen.mobile.ui.projects

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmDatePickerDialog
import com.renmefen.mobile.ui.components.KrmModalBottomSheet
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.components.KrmSectionLabel
import com.renmefen.mobile.ui.components.KrmPickerItem
import com.renmefen.mobile.ui.forms.FieldErrorText
import com.renmefen.mobile.ui.forms.FormFieldErrors
import com.renmefen.mobile.ui.forms.FormFieldKeys
import com.renmefen.mobile.ui.forms.ServerFormSchemaStore
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.launch

// Edits a project and sends only the changed fields. Budget and contract amount are
// sent only when financials are visible; contract amount and manager only in full mode.
@Composable
fun ProjectEditSheet(
    repo: ProjectRepository?, project: ProjectDetail, full: Boolean,
    onDismiss: () -> Unit, onSaved: (ProjectDetail) -> Unit
) {
    val store = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    // The description as plain text, recomputed only when project changes; it seeds the editor and
    // is also the baseline that save compares against to decide whether the description changed.
    val desc0 = remember(project) { project.description?.projPlain().orEmpty() }

    // Created once from whatever the cache holds for this session, so the form can render right
    // away; the effect below may swap in a freshly loaded schema.
    var schemaState by remember { mutableStateOf(ServerFormSchemaStore.cached(store.session, "project", "update")) }
    // Reruns whenever the session changes; without a session, or when load returns null, the
    // schema already in state stays in use.
    LaunchedEffect(store.session) {
        val session = store.session ?: return@LaunchedEffect
        val schema = ServerFormSchemaStore.load(
            session,
            "project", "update",
            store.hasCapability("forms.schema.project"),
        ) ?: return@LaunchedEffect
        schemaState = schema
    }
    val schema = schemaState
    fun isEditable(key: String): Boolean = ProjectForm.editable(schema, key)
    fun labelFor(key: String, fallback: String): String = ProjectForm.labelWithMark(schema, key, fallback)
    // Only dims locked fields to half opacity; the fields are actually locked by the readOnly or
    // enabled flags each one passes.
    fun lockAlpha(key: String): Modifier = Modifier.alpha(if (isEditable(key)) 1.0f else 0.5f)
    // Whole amounts without decimals, otherwise with a decimal comma.
    fun money(v: Double?): String =
        v?.let { if (it % 1.0 == 0.0) it.toLong().toString() else it.toString().replace('.', ',') } ?: ""

    // Every field is seeded from project only on first composition, because these remember calls
    // have no keys.
    var name by remember { mutableStateOf(project.name ?: "") }
    var description by remember { mutableStateOf(desc0) }
    var status by remember { mutableStateOf(project.status) }
    var priority by remember { mutableStateOf(project.priority) }
    // Keeps only the first ten characters; save truncates the original the same way, so an
    // untouched date never counts as changed.
    var start by remember { mutableStateOf(project.startDate?.take(10)) }
    var end by remember { mutableStateOf(project.endDate?.take(10)) }
    // money() turns 25000.0 into "25000" and 12.5 into "12,5", so both amounts round-trip through
    // projParseDecimal in save.
    var budget by remember { mutableStateOf(money(project.budget)) }
    var contract by remember { mutableStateOf(money(project.contractAmount)) }
    // The manager is an (id, label) pair, or null when the project has no manager or the manager
    // has no id; a missing name shows as "Utilisateur #id".
    var manager by remember { mutableStateOf(project.manager?.let { m -> m.id?.let { it to (m.name ?: "Utilisateur #$it") } }) }
    var picking by remember { mutableStateOf<String?>(null) } // "start" | "end" | "manager" | null
    // While true, it blocks a second save, ignores sheet dismissal and disables the save button.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var fieldErrs by remember { mutableStateOf(FormFieldErrors()) }

    // The current input keyed by schema field name, rebuilt on each recomposition and passed with
    // every FormFieldErrors lookup or construction.
    val watched = mapOf(
        "name" to name,
        "description" to description,
        "status" to status,
        "priority" to priority,
        "start_date" to start,
        "end_date" to end,
        "budget" to budget,
        "contract_amount" to contract,
        "manager_id" to manager?.first,
    )
    @Composable
    fun fieldError(key: String) { FieldErrorText(fieldErrs.message(key, watched)) }
    // Returns Unit, so `return refuse(...)` inside save both shows the errors and ends the save.
    fun refuse(problems: Map<String, String>) {
        fieldErrs = FormFieldErrors.local(problems, watched)
        error = fieldErrs.banner(FormFieldKeys.PROJECT_UPDATE)
    }
    fun save() {
        // Without a repository nothing happens; the save button is already disabled in that case.
        val r = repo ?: return
        if (busy) return
        if (!ProjectForm.canSubmit(schema)) return
        // A blank editable name stops the save silently, with no field message; a locked blank
        // name does not stop it.
        if (name.isBlank() && isEditable("name")) return
        var b: Double? = null
        var c: Double? = null
        if (budget.isNotBlank()) {
            // A blank amount stays null, which means cleared; text that does not parse is reported
            // on its own field and stops the save.
            b = projParseDecimal(budget) ?: return refuse(mapOf("budget" to "Budget illisible."))
        }
        if (contract.isNotBlank()) {
            c = projParseDecimal(contract) ?: return refuse(mapOf("contract_amount" to "Montant du marché illisible."))
        }
        // Delta only: id/uuid/company_id are never put in here.
        val fields = mutableMapOf<String, Any?>()
        // The name is compared after trimming, so original "Alpha" and input "Alpha " count as
        // unchanged and nothing is sent.
        if (name.trim() != (project.name ?: "")) fields["name"] = name.trim()
        // A description that is blank after trimming is sent as null, so clearing the text clears
        // the stored value.
        if (description.trim() != desc0.trim()) fields["description"] = description.trim().ifBlank { null }
        // Changed values are sent only when they are not null; a null status or priority is never
        // put in the delta.
        if (status != project.status && status != null) fields["status"] = status
        if (priority != project.priority && priority != null) fields["priority"] = priority
        // Clearing a date sends null, because null differs from the truncated original.
        if (start != project.startDate?.take(10)) fields["start_date"] = start
        if (end != project.endDate?.take(10)) fields["end_date"] = end
        // A null financialsVisible counts as visible. Example: the original budget is 25000.0 and
        // the field is emptied, so b is null and budget is sent as null.
        if (project.financialsVisible != false && b != project.budget) fields["budget"] = b
        // The contract amount and manager are compared only in full mode; otherwise they are never
        // sent, even if the state changed.
        if (full) {
            if (project.financialsVisible != false && c != project.contractAmount) fields["contract_amount"] = c
            if (manager?.first != project.manager?.id) fields["manager_id"] = manager?.first
        }
        // The name and both dates are always present for the schema checks, and the delta is added
        // last, so on a shared key the delta's value wins.
        val current = mapOf("name" to name.trim(), "start_date" to start, "end_date" to end) + fields
        val original = mapOf(
            "name" to project.name,
            "status" to project.status,
            "priority" to project.priority,
            "start_date" to project.startDate?.take(10),
            "end_date" to project.endDate?.take(10),
            "budget" to project.budget,
            "contract_amount" to project.contractAmount,
            "manager_id" to project.manager?.id,
            "description" to desc0,
        )
        // Any issue from the schema check aborts the save and shows the issues through refuse.
        ProjectForm.issues(schema, current, original).takeIf { it.isNotEmpty() }?.let { return refuse(it) }
        val body = ProjectForm.payload(schema, fields)
        // No field changed, or the schema filtered every key out, so the sheet closes without
        // sending a request.
        if (body.isEmpty()) { onDismiss(); return }
        // Snapshot of the input at submit time, so server errors are matched to what was sent even
        // if the user keeps typing during the request.
        val sent = watched
        scope.launch {
            // The previous banner and field errors are cleared before the request, so only the
            // outcome of this attempt is shown.
            busy = true; error = null; fieldErrs = FormFieldErrors()
            // On success the updated project from update goes to onSaved; the sheet does not
            // dismiss itself here.
            try { onSaved(r.update(project.uuid, body)) } catch (e: Exception) {
                fieldErrs = FormFieldErrors.of(e, sent)
                // A missing route on the server gets a fixed message; any other failure uses the
                // store's error text. Both go through banner with the update form key.
                error = fieldErrs.banner(FormFieldKeys.PROJECT_UPDATE, if (e.isProjRouteMissing()) "Cette fonction n'est pas encore disponible sur votre serveur KRM." else store.errorText(e))
            }
            // Reset after both success and failure, so the button and sheet dismissal work again.
            busy = false
        }
    }

    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Swipe or outside-tap dismissal is ignored while a save is running.
    KrmModalBottomSheet({ if (!busy) onDismiss() }, sheetState, KrmTheme.pageBackground) {
        Column(Modifier.fillMaxWidth().imePadding().padding(horizontal = 20.dp, vertical = 4.dp).verticalScroll(rememberScrollState())) {
            Text("Modifier le projet", fontWeight = FontWeight.Bold, fontSize = 17.sp, modifier = Modifier.padding(vertical = 2.dp))
            Text(
                if (full) "Informations, responsable et marché." else "Vous pouvez modifier ces informations.",
                color = KrmTheme.Gray.textMuted, fontSize = 12.5.sp, modifier = Modifier.padding(bottom = 10.dp),
            )

            KrmSectionLabel("Informations")
            KrmMemoTextField(name, { name = it },
                label = labelFor("name", "Nom"), placeholder = "Nom du projet",
                singleLine = true, capitalize = KeyboardCapitalization.Sentences,
                readOnly = !isEditable("name"),
                modifier = Modifier.fillMaxWidth().padding(bottom = 2.dp).then(lockAlpha("name")))
            fieldError("name")
            KrmMemoTextField(description, { description = it },
                label = labelFor("description", "Description"), placeholder = "Contexte, périmètre, objectifs…", minLines = 3,
                capitalize = KeyboardCapitalization.Sentences,
                readOnly = !isEditable("description"),
                modifier = Modifier.fillMaxWidth().padding(bottom = 2.dp).then(lockAlpha("description")))
            fieldError("description")
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth().padding(bottom = 2.dp).then(lockAlpha("status"))) {
                // A null status is shown as "planning", but the state stays null, so save sends
                // nothing unless the user picks a value.
                KrmChoiceDropdown(
                    value = status ?: "planning",
                    options = ProjectForm.statuses(schema),
                    onChoose = { status = it },
                    label = labelFor("status", "Statut"),
                    maxItems = 5,
                    modifier = Modifier.weight(1f),
                    enabled = isEditable("status"),
                )
                // A null priority is shown as "medium" in the same way, and is sent only once the
                // user picks a value.
                KrmChoiceDropdown(
                    value = priority ?: "medium",
                    options = ProjectForm.priorities(schema),
                    onChoose = { priority = it },
                    label = labelFor("priority", "Priorité"),
                    maxItems = 4,
                    modifier = Modifier.weight(1f),
                    enabled = isEditable("priority"),
                )
            }
            fieldError("status")
            fieldError("priority")

            KrmSectionLabel("Planning")
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth().padding(bottom = 2.dp).then(lockAlpha("start_date"))) {
                // Tapping a date field only sets picking; the dialog after the sheet writes the
                // chosen date back and resets picking to null.
                DateField(labelFor("start_date", "Début"), start, Modifier.weight(1f), enabled = isEditable("start_date")) { picking = "start" }
                DateField(labelFor("end_date", "Fin"), end, Modifier.weight(1f), enabled = isEditable("end_date")) { picking = "end" }
            }
            fieldError("start_date")
            fieldError("end_date")

            // When financials are hidden this section is not shown, and save also leaves budget
            // and contract amount out of the delta.
            if (project.financialsVisible != false) {
                KrmSectionLabel("Finances")
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth()) {
                    MoneyField(
                        value = budget, onChange = { budget = it },
                        label = labelFor("budget", "Budget (€)"), placeholder = "Ex. 25 000",
                        enabled = isEditable("budget"),
                        modifier = Modifier.weight(1f),
                    )
                    if (full) {
                        MoneyField(
                            value = contract, onChange = { contract = it },
                            label = labelFor("contract_amount", "Marché (€)"), placeholder = "Ex. 180 000",
                            enabled = isEditable("contract_amount"),
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
                fieldError("budget")
                if (full) fieldError("contract_amount")
            }

            if (full) {
                KrmSectionLabel("Organisation")
                // This text field is read-only and only shows the manager's label; a tap opens the
                // user search. That picker can also clear the manager, which sends a null
                // manager_id.
                KrmTextFieldRow(
                    value = manager?.second ?: "",
                    onValueChange = { },
                    label = labelFor("manager_id", "Responsable"), placeholder = "Choisir un utilisateur…",
                    singleLine = true, readOnly = true,
                    enabled = isEditable("manager_id"),
                    onTap = { picking = "manager" },
                    leading = {
                        Icon(
                            Icons.Filled.Person, null, tint = KrmTheme.Gray.textMuted,
                            modifier = Modifier.size(16.dp),
                        )
                    },
                    modifier = Modifier.fillMaxWidth().padding(bottom = 2.dp).then(lockAlpha("manager_id")),
                )
                fieldError("manager_id")
            }

            Text("Ajoutez, remplacez ou supprimez une pièce jointe dans les pièces jointes du projet.", color = KrmTheme.Gray.textMuted, fontSize = 11.5.sp, modifier = Modifier.padding(top = 10.dp))

            error?.let { Text(it, color = KrmTheme.danger, fontSize = 12.5.sp, modifier = Modifier.padding(top = 8.dp)) }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth().padding(top = 10.dp)) {
                // Annuler calls onDismiss directly, without the busy check used for the sheet's
                // own dismissal.
                GhostButton("Annuler") { onDismiss() }
                // The enabled state repeats the repository, busy and canSubmit guards that save
                // checks, so a disabled button and an early return in save agree.
                KrmPrimaryButton("Enregistrer", Modifier.weight(1f), enabled = !busy && repo != null && ProjectForm.canSubmit(schema), loading = busy) { save() }
            }
        }
    }

    // ─ Sub-pickers (children) ───────────────────────────────────────
    when (picking) {
        "start" -> KrmDatePickerDialog(start, { picking = null }) { start = it; picking = null }
        "end" -> KrmDatePickerDialog(end, { picking = null }) { end = it; picking = null }
        "manager" -> ProjSearchSheet(
            "Responsable du projet", "Rechercher un utilisateur…",
            { picking = null },
            { q -> (repo?.searchUsers(q) ?: emptyList()).map { KrmPickerItem(it.id, it.name ?: it.email ?: "Utilisateur #${it.id}", it.email) } },
            "Aucun responsable", { manager = null },
        ) { id, label -> manager = id to label }
        else -> Unit
    }

}
