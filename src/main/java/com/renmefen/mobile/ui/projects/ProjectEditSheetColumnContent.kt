/*
 * Renders the body of a project edit sheet: a header with a close button, a scrolling form (name,
 * description, status and priority chips, start and end dates, budget, and in full mode contract
 * amount and manager), and a Save button. All form values live in caller-supplied MutableState
 * holders, so the class keeps nothing of its own. Text input passes through small handlers that
 * run each proposed value through ProjectForm helpers before storing it. Date and manager rows
 * never edit a value here; they set pickingState to "start", "end" or "manager" for a picker
 * elsewhere to act on. Save hands every holder, the scope and the callbacks to
 * projectEditSheetSave.
 */
package com.renmefen.mobile.ui.projects

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmPickerRow
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.components.KrmSoftChip
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.documents.docFmtDate
import com.renmefen.mobile.ui.forms.FormFieldErrors
import com.renmefen.mobile.ui.forms.ServerFormSchema
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.CoroutineScope

/**
 * Each MutableState is owned by the caller, so a write here recomposes anything else reading it.
 * full adds the contract amount and manager rows, and desc0 is only forwarded to the save call.
 */
internal class ProjectEditSheetColumnContent(val schema: ServerFormSchema, val repository: ProjectRepository, val watched: Map<String, Any>, val project: ProjectDetail, val desc0: String, val full: Boolean, val onDismiss: () -> Unit, val scope: CoroutineScope, val onSaved: (ProjectDetail) -> Unit, val store: AuthStore, val busyState: MutableState<Boolean>, val errorState: MutableState<String?>, val nameState: MutableState<String>, val fieldErrsState: MutableState<FormFieldErrors>, val descriptionState: MutableState<String>, val statusState: MutableState<String?>, val priorityState: MutableState<String?>, val startState: MutableState<String?>, val pickingState: MutableState<String?>, val endState: MutableState<String?>, val budgetState: MutableState<String>, val contractState: MutableState<String>, val managerState: MutableState<Pair<Long, String>?> ) {
    @Composable
    operator fun invoke(sheetScope: ColumnScope) {
        // The system-bar and keyboard insets on the outer column keep the Save button above the
        // navigation bar and the on-screen keyboard.
        Column(Modifier.fillMaxWidth().navigationBarsPadding().imePadding()) {
            Row(
                Modifier.fillMaxWidth().padding(start = KrmTheme.spacing, end = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Modifier le projet", Modifier.weight(1f), color = KrmTheme.Gray.g900, style = KrmTheme.headingFont)
                // Closing is disabled while busyState is true, so the sheet cannot be dismissed
                // while a save is running.
                IconButton(onClick = onDismiss, enabled = !busyState.value) {
                    Icon(Icons.Default.Close, contentDescription = null)
                }
            }
            // weight(1f, fill = false) lets the form take only the height its content needs, but
            // makes it scroll rather than push the header and Save button off screen when the
            // content is taller.
            Column(
                Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()).padding(horizontal = KrmTheme.spacing),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The banner appears only while errorState is non-null.
                errorState.value?.let { KrmErrorBanner(it) }

                KrmTextField(
                    label = projectEditSheetLbl(schema, "name", "Nom"),
                    value = nameState.value,
                    onValueChange = { onNameChange(schema, nameState, it) },
                    enabled = projectEditSheetEd(schema, "name"),
                )
                ProjectEditSheetErr(watched, fieldErrsState, "name")

                KrmTextField(
                    label = projectEditSheetLbl(schema, "description", "Description"),
                    value = descriptionState.value,
                    onValueChange = { onDescriptionChange(schema, descriptionState, it) },
                    singleLine = false,
                    minLines = 3,
                    enabled = projectEditSheetEd(schema, "description"),
                )
                ProjectEditSheetErr(watched, fieldErrsState, "description")

                Text(
                    projectEditSheetLbl(schema, "status", "Statut"),
                    color = KrmTheme.Gray.g700,
                    style = KrmTheme.font(12.5, FontWeight.SemiBold),
                )
                // projectEditSheetLockAlpha adds a modifier, keyed by field, after the horizontal
                // scroll.
                Row(
                    Modifier.horizontalScroll(rememberScrollState()).then(projectEditSheetLockAlpha(schema, "status")),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Example: if the schema offers [(a, A), (b, B)] and the current status is c,
                    // shown becomes [(a, A), (b, B), (c, L)]. L is the label from PROJECT_STATUSES
                    // for c, or c itself if none is listed. A null or already offered status
                    // leaves the list unchanged.
                    val statuses = ProjectForm.statuses(schema)
                    // A current status the schema doesn't offer is still shown as a chip.
                    val shown = statusState.value
                        ?.takeIf { current -> statuses.none { it.first == current } }
                        ?.let { current -> statuses + (current to (PROJECT_STATUSES.firstOrNull { it.first == current }?.second ?: current)) }
                        ?: statuses
                    for ((code, label) in shown) {
                        // A chip is selected when its code equals statusState. Taps go through
                        // onStatusClick, which ignores them while the field is not editable.
                        KrmSoftChip(label, statusState.value == code, onClick = { onStatusClick(code, schema, statusState) })
                    }
                }
                ProjectEditSheetErr(watched, fieldErrsState, "status")

                Text(
                    projectEditSheetLbl(schema, "priority", "Priorit\u00e9"),
                    color = KrmTheme.Gray.g700,
                    style = KrmTheme.font(12.5, FontWeight.SemiBold),
                )
                Row(
                    Modifier.horizontalScroll(rememberScrollState()).then(projectEditSheetLockAlpha(schema, "priority")),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Priorities have no fallback like statuses, so a current priority the schema
                    // does not offer matches no chip and none appears selected.
                    for ((code, label) in ProjectForm.priorities(schema)) {
                        KrmSoftChip(label, priorityState.value == code, onClick = { onPriorityClick(code, schema, priorityState) })
                    }
                }
                ProjectEditSheetErr(watched, fieldErrsState, "priority")

                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The arguments are label, the formatted start date, width weight, the "—"
                    // placeholder, the enabled flag and the tap action. Tapping only records
                    // "start" in pickingState.
                    KrmPickerRow(
                        projectEditSheetLbl(schema, "start_date", "D\u00e9but"),
                        docFmtDate(startState.value),
                        Modifier.weight(1f),
                        "\u2014",
                        projectEditSheetEd(schema, "start_date"),
                        { pickingState.value = "start" },
                    )
                    KrmPickerRow(
                        projectEditSheetLbl(schema, "end_date", "Fin"),
                        docFmtDate(endState.value),
                        Modifier.weight(1f),
                        "\u2014",
                        projectEditSheetEd(schema, "end_date"),
                        { pickingState.value = "end" },
                    )
                }
                // Errors for both dates are listed together below the shared row.
                ProjectEditSheetErr(watched, fieldErrsState, "start_date")
                ProjectEditSheetErr(watched, fieldErrsState, "end_date")

                // financialsVisible is compared with false, so both null and true show the amount
                // fields.
                val showFinancials = project.financialsVisible != false
                if (showFinancials) {
                    KrmTextField(
                        label = projectEditSheetLbl(schema, "budget", "Budget"),
                        value = budgetState.value,
                        onValueChange = { onBudgetChange(schema, budgetState, it) },
                        placeholder = "0,00",
                        keyboardType = KeyboardType.Decimal,
                        enabled = projectEditSheetEd(schema, "budget"),
                    )
                }
                // This error call sits outside the showFinancials check, so it runs even when the
                // budget field is hidden.
                ProjectEditSheetErr(watched, fieldErrsState, "budget")

                // Contract amount and manager appear only in full mode.
                if (full) {
                    if (showFinancials) {
                        KrmTextField(
                            label = projectEditSheetLbl(schema, "contract_amount", "Montant du march\u00e9"),
                            value = contractState.value,
                            onValueChange = { onContractChange(schema, contractState, it) },
                            placeholder = "0,00",
                            keyboardType = KeyboardType.Decimal,
                            enabled = projectEditSheetEd(schema, "contract_amount"),
                        )
                    }
                    // Like the budget error, this one runs even when financials are hidden.
                    ProjectEditSheetErr(watched, fieldErrsState, "contract_amount")
                    // The manager is stored as a pair, and only its second element is displayed.
                    // "Aucun" shows when the state is null.
                    KrmPickerRow(
                        projectEditSheetLbl(schema, "manager_id", "Responsable"),
                        managerState.value?.second,
                        placeholder = "Aucun",
                        enabled = projectEditSheetEd(schema, "manager_id"),
                        onClick = { pickingState.value = "manager" },
                    )
                    ProjectEditSheetErr(watched, fieldErrsState, "manager_id")
                }

                // ProjectForm.canSubmit also gates the Save button's enabled flag below.
                if (!ProjectForm.canSubmit(schema)) {
                    Text(
                        "Votre compte ne permet pas d'enregistrer ce projet.",
                        color = KrmTheme.warning,
                        style = KrmTheme.captionFont,
                    )
                }
            }
            // Save is enabled when the name is non-blank or not editable, no save is running, and
            // the schema allows submitting. Example: an editable name of "  " disables it, while a
            // locked blank name does not.
            KrmPrimaryButton(
                "Enregistrer",
                Modifier.padding(KrmTheme.spacing),
                loading = busyState.value,
                enabled = (!nameState.value.isBlank() || !projectEditSheetEd(schema, "name")) &&
                    !busyState.value && ProjectForm.canSubmit(schema),
                onClick = {
                    projectEditSheetSave(repository, schema, project, desc0, full, onDismiss, watched, scope, busyState, nameState, budgetState, fieldErrsState, errorState, contractState, descriptionState, statusState, priorityState, startState, endState, managerState, onSaved, store)
                },
            )
        }
    }

    /**
     * ProjectForm.clip receives the previous and the proposed text, and its return value becomes
     * the stored name.
     */
    private fun onNameChange(schema: ServerFormSchema, nameState: MutableState<String>, value: String) {
        nameState.value = ProjectForm.clip(schema, "name", nameState.value, value)
    }

    /**
     * The description uses its own helper instead of the generic field clip.
     */
    private fun onDescriptionChange(schema: ServerFormSchema, descriptionState: MutableState<String>, value: String) {
        descriptionState.value = ProjectForm.clipDescription(schema, descriptionState.value, value)
    }

    /**
     * The editable check runs here as well as on the chip row's look, so tapping a locked status
     * chip changes nothing.
     */
    private fun onStatusClick(code: String, schema: ServerFormSchema, statusState: MutableState<String?>) {
        if (projectEditSheetEd(schema, "status")) {
            statusState.value = code
        }
    }

    /**
     * Same guard as the status handler, applied to the priority field.
     */
    private fun onPriorityClick(code: String, schema: ServerFormSchema, priorityState: MutableState<String?>) {
        if (projectEditSheetEd(schema, "priority")) {
            priorityState.value = code
        }
    }

    /**
     * clipAmount is keyed by field name, so budget and contract amount share one helper with
     * different schema rules.
     */
    private fun onBudgetChange(schema: ServerFormSchema, budgetState: MutableState<String>, value: String) {
        budgetState.value = ProjectForm.clipAmount(schema, "budget", budgetState.value, value)
    }

    /**
     * Same pattern as onBudgetChange, applied to the contract_amount field.
     */
    private fun onContractChange(schema: ServerFormSchema, contractState: MutableState<String>, value: String) {
        contractState.value = ProjectForm.clipAmount(schema, "contract_amount", contractState.value, value)
    }
}
