/*
 * Builds a request body from the form states and sends it through the repository. On success it
 * reports the created ticket and then closes the form; on failure it shows error text instead. The
 * busy flag covers the whole call.
 */
package com.renmefen.mobile.ui.maintenance

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.SessionStore

/**
 * Envoie le ticket au backend puis notifie le parent et ferme le formulaire.
 * Les champs demandeur vides sont omis du body.
 */
internal suspend fun submitMaintTicket(
    repository: MaintenanceRepository,
    store: AuthStore,
    session: SessionStore.Session,
    contractUuid: String,
    onCreated: (MaintTicketCreatedDto) -> Unit,
    onDismiss: () -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    subject: MutableState<String>,
    description: MutableState<String>,
    type: MutableState<String>,
    priority: MutableState<String>,
    channel: MutableState<String>,
    assignedTo: MutableState<Long?>,
    elementIds: MutableState<Set<Long>>,
    contactIds: MutableState<Set<Long>>,
    reqName: MutableState<String>,
    reqEmail: MutableState<String>,
    reqPhone: MutableState<String>,
) {
    // Raising busy and clearing the old error first lets the form reflect the new attempt.
    busy.value = true
    error.value = null
    // The sets are sent as lists, and the assigned_to key is present even when its value is null.
    val body = mutableMapOf<String, Any?>(
        "subject" to subject.value.trim(),
        "description" to description.value.trim(),
        "type" to type.value,
        "priority" to priority.value,
        "channel" to channel.value,
        "assigned_to" to assignedTo.value,
        "placed_element_ids" to elementIds.value.toList(),
        "contact_ids" to contactIds.value.toList(),
    )
    // On n'envoie que les champs demandeur non vides.
    listOf(
        "requester_name" to reqName.value,
        "requester_email" to reqEmail.value,
        "requester_phone" to reqPhone.value,
    ).forEach { (k, v) -> if (v.isNotBlank()) body[k] = v.trim() }
    try {
        val created = repository.createTicket(session, contractUuid, body)
        // onCreated runs before onDismiss, so the parent gets the ticket before the form closes;
        // if either call throws, the catch turns that into error text.
        onCreated(created)
        onDismiss()
    } catch (e: Exception) {
        error.value = store.errorText(e)
    }
    busy.value = false
}
