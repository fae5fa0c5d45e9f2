package com.renmefen.mobile.ui.tickets

import android.util.Patterns
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.ApiException
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.EditLockController
import com.renmefen.mobile.ui.forms.FormFieldErrors
import com.renmefen.mobile.ui.forms.FormFieldKeys
import com.renmefen.mobile.ui.forms.ServerFormSchema
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Validates the ticket edit form, keeps only the changed fields and sends them to the repository.
internal fun saveTicket(
    ticket: TicketDetail,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    serverErrors: MutableState<FormFieldErrors>,
    scope: CoroutineScope,
    repo: TicketRepository?,
    ticketId: String,
    store: AuthStore,
    sc: ServerFormSchema?,
    subject0: String,
    desc0: String,
    subject: MutableState<String>,
    description: MutableState<String>,
    priority: MutableState<String?>,
    type: MutableState<String?>,
    channel: MutableState<String?>,
    departmentId: MutableState<Long?>,
    categoryId: MutableState<Long?>,
    slaId: MutableState<Long?>,
    customerId: MutableState<Long?>,
    reqName: MutableState<String>,
    reqEmail: MutableState<String>,
    reqPhone: MutableState<String>,
    tags: MutableState<String>,
    req: TicketRequester?,
    tags0: List<String>,
    fieldErrors: Map<String, String>,
    watchedValues: Map<String, Any?>,
    editLock: EditLockController,
    onDismiss: () -> Unit,
    onSaved: (TicketDetail) -> Unit,
) {
    if (repo == null) {
        return
    }
    val email = reqEmail.value.trim()
    val curEmail = req?.email.orEmpty().trim()
    // Normalised before comparing with tags0, e.g. " a, b,,a " gives [a, b]; order still counts in
    // the comparison.
    val tagList = tags.value.split(',')
        .map { it.trim() }.filter { it.isNotEmpty() }.distinct()
    if (subject.value.isBlank()) {
        refuse(watchedValues, serverErrors, error, "subject", "L'objet est obligatoire.")
        return
    }
    // Blank is refused only when the description was edited, so an already-empty description can
    // be saved with other changes.
    if (description.value != desc0 && description.value.isBlank()) {
        refuse(watchedValues, serverErrors, error, "description", "La description ne peut pas être vide.")
        return
    }
    // Checked only when the address changed; an empty address passes and is sent as null to clear
    // it.
    if (email != curEmail && email.isNotEmpty() &&
        !Patterns.EMAIL_ADDRESS.matcher(email).matches()
    ) {
        refuse(watchedValues, serverErrors, error, "requester_email", "E-mail du demandeur invalide.")
        return
    }
    if (tagList.any { it.length > 50 }) {
        refuse(watchedValues, serverErrors, error, "tags", "Une étiquette dépasse 50 caractères.")
        return
    }

    val f = mutableMapOf<String, Any?>()
    // Trimmed on both sides, so whitespace-only edits produce no change.
    if (subject.value.trim() != subject0.trim()) f["subject"] = subject.value.trim()
    // Description : n'envoyer que si modifié (clé absente si inchangé).
    if (description.value != desc0) f["description"] = description.value.trim()
    if (priority.value != ticket.priority && priority.value != null) f["priority"] = priority.value
    if (type.value != ticket.type && type.value != null) f["type"] = type.value
    if (channel.value != ticket.channel && channel.value != null)
        f["channel"] = channel.value
    // Unlike priority, type and channel, ids are sent even when null, so clearing a selection
    // reaches the server.
    if (departmentId.value != ticket.departmentId) f["department_id"] = departmentId.value
    if (categoryId.value != ticket.categoryId) f["category_id"] = categoryId.value
    if (slaId.value != ticket.sla?.id) f["sla_id"] = slaId.value
    if (customerId.value != ticket.customer?.id) f["customer_id"] = customerId.value
    // Demandeur : chaîne vide = effacer (null).
    if (reqName.value.trim() != (req?.name ?: "").trim())
        f["requester_name"] = reqName.value.trim().ifBlank { null }
    if (email != curEmail) f["requester_email"] = email.ifBlank { null }
    if (reqPhone.value.trim() != (req?.phone ?: "").trim())
        f["requester_phone"] = reqPhone.value.trim().ifBlank { null }
    // Étiquettes (valeurs normalisées) : n'envoyer que si la liste change.
    if (tagList != tags0) f["tags"] = tagList

    if (sc != null) {
        // Erreurs de validation locales : les afficher sans envoyer.
        if (fieldErrors.isNotEmpty()) {
            setServerErrors(serverErrors, FormFieldErrors.local(fieldErrors, watchedValues))
            setError(error, serverErrors.value.banner(FormFieldKeys.TICKET_UPDATE))
            return
        }
        // Schéma connu : ne garder que les champs modifiables selon le schéma.
        f.keys.retainAll { sc.isEditable(it) }
    }
    // Nothing changed: close without a network call.
    if (f.isEmpty()) { onDismiss(); return }

    scope.launch {
        busy.value = true
        error.value = null
        serverErrors.value = FormFieldErrors()
        try {
            val saved = repo.update(ticketId, f)
            // Marks the lock saved before the callback.
            editLock.markSaved()
            onSaved(saved)
        } catch (e: Exception) {
            serverErrors.value = FormFieldErrors.of(e, watchedValues)
            error.value = serverErrors.value.banner(
                FormFieldKeys.TICKET_UPDATE,
                if (e is ApiException && e.isRouteMissing)
                    "Cette fonction n'est pas encore disponible sur votre serveur KRM."
                else store.errorText(e)
            )
        }
        // Reached after success or caught failure, so the busy flag is always cleared.
        busy.value = false
    }
}
@Composable
internal fun SheetLabel(text: String) = Text(
    text, color = KrmTheme.Gray.textMuted, style = KrmTheme.labelFont
)
