/*
 * Sends a new ticket for an element from the form's state holders and hands the server's ticket to
 * onCreated. The busy and error states bracket the request so the form can show progress and
 * failures.
 */
package com.renmefen.mobile.ui.maintenance

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore

internal suspend fun submitElementTicket(
    repository: MaintenanceRepository,
    elementUuid: String,
    title: MutableState<String>,
    type: MutableState<String>,
    priority: MutableState<String>,
    description: MutableState<String>,
    assignee: MutableState<Pair<Long, String>?>,
    due: MutableState<String>,
    estimatedCost: Double?,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    store: AuthStore,
    onCreated: (ElementTicketDto) -> Unit,
) {
    // Clears any previous error before retrying.
    busy.value = true; error.value = null
    try {
        // Title and description are trimmed, and a blank description is sent as null. Only the
        // assignee's numeric id is sent. The due value is sent unchanged, even when empty.
        val payload = mapOf(
            "title" to title.value.trim(),
            "type" to type.value,
            "priority" to priority.value,
            "description" to description.value.trim().ifBlank { null },
            "assigned_to" to assignee.value?.first,
            "due_date" to due.value,
            "estimated_cost" to estimatedCost,
        )
        onCreated(repository.createElementTicket(elementUuid, payload))
    } catch (failure: Exception) {
        // Missing maintenance route ⇒ clean message instead of the raw error.
        error.value = if (failure.isMaintRouteMissing()) {
            "Cette fonction n'est pas encore disponible sur votre serveur KRM."
        } else store.errorText(failure)
    }
    // Reached after success or a caught failure, and runs after onCreated.
    busy.value = false
}
