package com.renmefen.mobile.ui.agenda

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.forms.FormFieldErrors
import com.renmefen.mobile.ui.forms.FormFieldKeys

/**
 * Crée l'événement (sans [existing]) ou envoie les champs modifiés ; [onSaved] reçoit son uuid.
 * Un refus du serveur s'affiche sous les champs (instantané [all]) et dans le bandeau.
 */
internal suspend fun saveEvent(
    existing: AgendaEventDetail?,
    body: Map<String, Any?>,
    repo: AgendaRepository,
    onSaved: (String) -> Unit,
    all: Map<String, Any?>,
    store: AuthStore,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    fieldErrs: MutableState<FormFieldErrors>,
) {
    busy.value = true
    error.value = null
    try {
        val uuid = if (existing == null) repo.create(body) else existing.uuid.also { repo.update(it, body) }
        fieldErrs.value = FormFieldErrors()
        uuid?.let(onSaved)
    } catch (e: Exception) {
        fieldErrs.value = FormFieldErrors.of(e, all)
        error.value = fieldErrs.value.banner(FormFieldKeys.AGENDA_EVENT, store.errorText(e))
    }
    busy.value = false
}

/** Supprime l'événement, ferme la feuille puis prévient [onDelete] ; l'échec va dans [error]. */
internal suspend fun removeEvent(
    repo: AgendaRepository,
    existing: AgendaEventDetail?,
    onDismiss: () -> Unit,
    onDelete: () -> Unit,
    store: AuthStore,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    val event = existing ?: return
    busy.value = true
    error.value = null
    try {
        repo.delete(event.uuid)
        onDismiss()
        onDelete()
    } catch (e: Exception) {
        error.value = store.errorText(e)
    }
    busy.value = false
}
