package com.renmefen.mobile.ui.tickets

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.ApiException
import com.renmefen.mobile.data.AuthStore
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

// Creates the ticket from the form state; errors are mapped to field errors and a banner message.
internal fun submitTicket(
    repo: TicketRepository?,
    canSave: Boolean,
    scope: CoroutineScope,
    schema: ServerFormSchema?,
    onCreated: (TicketCreated) -> Unit,
    watchedValues: Map<String, Any?>,
    store: AuthStore,
    savingDelegate: MutableState<Boolean>,
    errorDelegate: MutableState<String?>,
    serverErrorsDelegate: MutableState<FormFieldErrors>,
    subjectDelegate: MutableState<String>,
    descriptionDelegate: MutableState<String>,
    priorityDelegate: MutableState<String>,
    typeDelegate: MutableState<String>,
    customerIdDelegate: MutableState<Long?>,
    departmentIdDelegate: MutableState<Long?>,
    categoryIdDelegate: MutableState<Long?>,
    contactIdDelegate: MutableState<Long?>,
    reqNameDelegate: MutableState<String>,
    reqEmailDelegate: MutableState<String>,
    reqPhoneDelegate: MutableState<String>,
    slaIdDelegate: MutableState<Long?>,
    forbiddenDelegate: MutableState<Boolean>,
) {
    // When there is no repository or saving is not allowed, nothing runs and no state changes.
    if (repo == null || !canSave) return
    scope.launch {
        savingDelegate.value = true
        errorDelegate.value = null
        // Errors from the previous attempt are cleared before the request, so a successful retry
        // leaves no stale field errors.
        serverErrorsDelegate.value = FormFieldErrors()
        try {
            // Blank requester fields are sent as null, while subject and description stay as
            // trimmed strings even when empty.
            val body =
                TicketFormRefs.createBody(
                    schema,
                    TicketCreateBody(
                        subjectDelegate.value.trim(),
                        descriptionDelegate.value.trim(),
                        priorityDelegate.value,
                        typeDelegate.value,
                        customerIdDelegate.value,
                        departmentIdDelegate.value,
                        categoryIdDelegate.value,
                        contactIdDelegate.value,
                        reqNameDelegate.value.trim().ifBlank { null },
                        reqEmailDelegate.value.trim().ifBlank { null },
                        reqPhoneDelegate.value.trim().ifBlank { null },
                    ),
                )
            val created = repo.create(body)
            // Apply the chosen SLA to the new ticket in a separate update; a failure there is ignored.
            val sla = slaIdDelegate.value
            // The update needs the id of the created ticket, and it runs only if the schema lets
            // the sheet edit sla_id.
            if (sla != null && ticketNewSheetEditable(schema, "sla_id") && created.id != null) {
                runCatching { repo.update(created.id.toString(), mapOf("sla_id" to sla)) }
            }
            onCreated(created)
        } catch (e: Exception) {
            // Only an ApiException with code FORBIDDEN sets this flag, and this function never
            // sets it back to false.
            if (e is ApiException && e.code == "FORBIDDEN") forbiddenDelegate.value = true
            serverErrorsDelegate.value = FormFieldErrors.of(e, watchedValues)
            // This must follow the assignment above, because the banner is built from the field
            // errors that were just stored.
            errorDelegate.value = serverErrorsDelegate.value.banner(FormFieldKeys.TICKET_CREATE, store.errorText(e))
        }
        // Reached after success and after any caught Exception, so the saving flag clears on both
        // paths.
        savingDelegate.value = false
    }
}

// Fills the new-ticket form from the fields Jules extracted.
private fun applyPrefill(
    julesForm: JulesScreenForm,
    subjectDelegate: MutableState<String>,
    descriptionDelegate: MutableState<String>,
    priorityDelegate: MutableState<String>,
    priorityTouchedDelegate: MutableState<Boolean>,
    typeDelegate: MutableState<String>,
    typeTouchedDelegate: MutableState<Boolean>,
    reqNameDelegate: MutableState<String>,
    reqEmailDelegate: MutableState<String>,
    reqPhoneDelegate: MutableState<String>,
    customerIdDelegate: MutableState<Long?>,
    customerLabelDelegate: MutableState<String?>,
    julesCustomerNoteDelegate: MutableState<String?>,
    julesActiveDelegate: MutableState<JulesCreatePrefill?>,
    julesBannerDelegate: MutableState<String?>,
    f: List<JulesFillField>,
) {
    val p = JulesCreatePrefill.make(f, JulesCreateForm.Ticket)
    // Fields the prefill leaves null keep their current values.
    p.title?.let { subjectDelegate.value = it }
    p.description?.let { descriptionDelegate.value = it }
    p.priority?.let { priorityDelegate.value = it; priorityTouchedDelegate.value = true }
    p.ticketType?.let { typeDelegate.value = it; typeTouchedDelegate.value = true }
    p.requesterName?.let { reqNameDelegate.value = it }
    p.requesterEmail?.let { reqEmailDelegate.value = it }
    p.requesterPhone?.let { reqPhoneDelegate.value = it }
    // A customer named by Jules clears the current customer selection and note.
    if (p.customer != null) {
        customerIdDelegate.value = null
        customerLabelDelegate.value = null
        julesCustomerNoteDelegate.value = null
    }
    // The prefill is stored even if it filled no field.
    julesActiveDelegate.value = p
    // The banner is built from the raw extracted fields, not from the prefill.
    julesBannerDelegate.value = JulesScreenLogic.fillBanner(f, julesForm)
}
