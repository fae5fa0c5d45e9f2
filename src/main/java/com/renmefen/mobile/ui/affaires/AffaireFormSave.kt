package com.renmefen.mobile.ui.affaires

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.EditLockController
import com.renmefen.mobile.ui.forms.FormFieldErrors
import com.renmefen.mobile.ui.forms.FormFieldKeys

/**
 * Enregistrement du formulaire d'affaire : création si [d] est nul, mise à jour sinon.
 * En cas d'échec, les erreurs par champ sont déduites de l'exception et de [formValues],
 * et le bandeau d'erreur est renseigné.
 */
internal suspend fun saveAffaireForm(
    d: AffaireDetail?,
    r: AffaireFieldRepository,
    fields: Map<String, Any?>,
    editLock: EditLockController,
    onSaved: (AffaireDetail) -> Unit,
    formValues: Map<String, String?>,
    store: AuthStore,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    serverErrors: MutableState<FormFieldErrors>,
) {
    busy.value = true
    // Errors from the previous attempt are cleared first so stale messages never outlive a new
    // save.
    error.value = null
    serverErrors.value = FormFieldErrors()
    try {
        // A null d means a new affaire, which is created. Otherwise the existing uuid is updated.
        val saved = if (d == null) r.create(fields) else r.update(d.uuid, fields)
        editLock.markSaved()
        onSaved(saved)
    } catch (e: Exception) {
        serverErrors.value = FormFieldErrors.of(e, formValues)
        // This relies on the field errors set just above, so those two steps must keep this order.
        error.value = serverErrors.value.banner(FormFieldKeys.AFFAIRE, fieldError(store, e))
    }
    busy.value = false
}
