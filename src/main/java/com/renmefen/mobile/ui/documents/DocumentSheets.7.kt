package com.renmefen.mobile.ui.documents

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.EditLockController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ── Édition ── mentions légales, champs modifiés et enregistrement ──────────

// Lignes non vides (sans espaces autour) des mentions légales.
internal fun mentionLines(legalNotices: MutableState<String>): List<String> =
    legalNotices.value.split("\n").map { it.trim() }.filter { it.isNotEmpty() }

// Ajoute ou retire le texte d'un bloc de mention ; à l'ajout, reprend son régime de TVA s'il en a un.
internal fun toggleMention(
    legalNotices: MutableState<String>,
    vatRegime: MutableState<String>,
    b: DocMentionBlock,
) {
    val lines = mentionLines(legalNotices).toMutableList()
    if (lines.contains(b.body)) {
        // Only the first matching line is removed if the body appears twice.
        lines.remove(b.body)
    } else {
        lines.add(b.body)
        // Removing a block later does not restore the previous VAT regime.
        b.vatRegime?.let { vatRegime.value = it }
    }
    // Writing back also normalizes the notices: lines are trimmed and blank lines dropped, even
    // for untouched lines.
    legalNotices.value = lines.joinToString("\n")
}

// Valeurs actuelles du formulaire, telles qu'envoyées à l'API (null = vide).
internal fun currentFields(
    showVat: Boolean,
    title: MutableState<String>,
    date: MutableState<String>,
    dueDate: MutableState<String>,
    validUntil: MutableState<String>,
    notes: MutableState<String>,
    discountType: MutableState<String>,
    discountValue: MutableState<String>,
    shippingHt: MutableState<String>,
    vatRegime: MutableState<String>,
    legalNotices: MutableState<String>,
): Map<String, Any?> =
    mapOf(
        "title" to title.value.trim().ifBlank { null },
        "date" to date.value.trim().ifBlank { null },
        "due_date" to dueDate.value.trim().ifBlank { null },
        "valid_until" to validUntil.value.trim().ifBlank { null },
        "notes" to notes.value.trim().ifBlank { null },
        "discount_type" to (if (discountType.value == "none") null else discountType.value),
        "discount_value" to (
            if (discountType.value == "none") 0.0
            else discountValue.value.replace(',', '.').toDoubleOrNull() ?: 0.0
            ),
        "shipping_ht" to (shippingHt.value.replace(',', '.').toDoubleOrNull() ?: 0.0),
    ) + if (showVat) {
        // Without VAT, these keys are absent from both maps, so they are never sent.
        mapOf(
            "vat_regime" to vatRegime.value,
            "legal_notices" to legalNotices.value.trim().ifBlank { null },
        )
    } else {
        emptyMap()
    }

// N'envoie que les champs modifiés (vide = "" pour effacer) ; rien de modifié = on ferme.
private fun save(
    repo: DocumentRepository?,
    dateFormatOk: Boolean,
    editLock: EditLockController,
    onDismiss: () -> Unit,
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    showVat: Boolean,
    title: MutableState<String>,
    date: MutableState<String>,
    dueDate: MutableState<String>,
    validUntil: MutableState<String>,
    notes: MutableState<String>,
    discountType: MutableState<String>,
    discountValue: MutableState<String>,
    shippingHt: MutableState<String>,
    vatRegime: MutableState<String>,
    legalNotices: MutableState<String>,
    initialFields: Map<String, Any?>,
    d: DocDetail,
    onSaved: (DocDetail) -> Unit,
    store: AuthStore,
    error: MutableState<String?>,
) {
    val r = repo ?: return
    // Ignored while a save runs, if a date is malformed, or if the lock forbids saving.
    if (saving.value || !dateFormatOk || !editLock.canSave) return
    // Only keys whose value differs from initialFields are kept, then null becomes "" so the API
    // clears that field. For example, notes going from "x" to blank sends "notes" = "".
    val fields = currentFields(
        showVat, title, date, dueDate, validUntil, notes,
        discountType, discountValue, shippingHt, vatRegime, legalNotices,
    )
        .filter { (key, value) -> value != initialFields[key] }
        .mapValues { it.value ?: "" }
    // Nothing changed: close without calling the API.
    if (fields.isEmpty()) {
        onDismiss()
        return
    }
    scope.launch {
        saving.value = true
        error.value = null
        try {
            val saved = r.update(d.uuid, fields)
            editLock.markSaved()
            onSaved(saved)
        } catch (e: Exception) {
            error.value = store.errorText(e)
        }
        // Reached after both success and a caught error, so the form is usable again.
        saving.value = false
    }
}
