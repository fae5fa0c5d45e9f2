package com.renmefen.mobile.ui.interventions

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.EditLockController
import com.renmefen.mobile.ui.forms.FormFieldErrors
import com.renmefen.mobile.ui.forms.FormFieldKeys
import com.renmefen.mobile.ui.forms.ServerFormSchema
import com.renmefen.mobile.ui.shell.JulesCreateForm
import com.renmefen.mobile.ui.shell.JulesCreatePrefill
import com.renmefen.mobile.ui.shell.JulesFillField
import com.renmefen.mobile.ui.shell.JulesScreenForm
import com.renmefen.mobile.ui.shell.JulesScreenLogic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
    // Save returns without any state change when there is no repository or customer, or when
    // canSave is false. The saving flag is never set in that case.
    val r = repo ?: return
    val cid = customerId.value ?: return
    if (!canSave) return
    if (editing != null) {
        scope.launch {
            saving.value = true
            error.value = null
            serverErrors.value = FormFieldErrors()
            try {
                val saved = r.patch(editing.uuid, changes)
                // The edit lock is marked saved only after the patch succeeds. A failed patch
                // leaves it unsaved.
                editLock.markSaved()
                onUpdated(saved)
            } catch (e: Exception) {
                serverErrors.value = FormFieldErrors.of(e, formValues)
                error.value = serverErrors.value.banner(FormFieldKeys.INTERVENTION, store.errorText(e))
            }
            // Exceptions are caught above, so saving is cleared after both success and failure.
            saving.value = false
        }
        // This return keeps an edit from also running the create path below.
        return
    }
    scope.launch {
        saving.value = true
        error.value = null
        serverErrors.value = FormFieldErrors()
        try {
            // Status falls back in order: the entered value, the schema's "default_status"
            // setting, then "draft". With a blank status and no schema, "draft" is sent.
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
        // This runs on both outcomes, because create failures are caught above.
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
        customerId.value = null
        customerUuid.value = null
        customerLabel.value = null
        julesCustomerNote.value = null
    }
    julesActive.value = prefill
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
    // An index that is outside the list appends instead of replacing. For example, index 3 with
    // two items adds a third item.
    if (index != null && index in items.indices) {
        items[index] = item
    } else {
        items.add(item)
    }
    showItemSheet.value = false
}
