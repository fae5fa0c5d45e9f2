/*
 * Renders the edit sheet for a draft document and saves it. Every input is bound to a MutableState
 * owned by the caller, so the caller keeps the typed values across recompositions, and the lock
 * banner can overwrite them with the fields it delivers. The save button passes all the states to
 * saveDocument. That function checks the date format and the edit lock, raises saving, builds a
 * field map over initialFields and runs repository.update in the given scope. On success the
 * returned detail goes to onSaved and the sheet closes; on failure saving is cleared and error is
 * filled, which shows as a banner above the form.
 */
package com.renmefen.mobile.ui.documents

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.EditLockBanner
import com.renmefen.mobile.ui.components.EditLockController
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.theme.KrmTheme

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The ColumnScope receiver means this can only be called inside a column's content. showVat and
 * dateFormatOk come from the caller, so this function only reflects them and never computes them.
 */
@Composable
internal fun ColumnScope.DocumentEditSheetContent(
    onDismiss: () -> Unit,
    editLock: EditLockController,
    showVat: Boolean,
    dateFormatOk: Boolean,
    repo: DocumentRepository,
    initialFields: Map<String, Any?>,
    scope: CoroutineScope,
    d: DocDetail,
    onSaved: (DocDetail) -> Unit,
    store: AuthStore,
    title: MutableState<String>,
    notes: MutableState<String>,
    date: MutableState<String>,
    dueDate: MutableState<String>,
    validUntil: MutableState<String>,
    vatRegime: MutableState<String>,
    legalNotices: MutableState<String>,
    error: MutableState<String?>,
    mentionBlocks: MutableState<List<DocMentionBlock>>,
    discountType: MutableState<String>,
    discountValue: MutableState<String>,
    shippingHt: MutableState<String>,
    saving: MutableState<Boolean>,
) {
    // The sheet takes 90% of the available height. The system navigation bar and keyboard insets
    // are padded so the lower fields and the save button stay visible while typing.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight(0.9f)
            .navigationBarsPadding()
            .imePadding()
    ) {
        DocSheetHeader("Modifier le brouillon", onDismiss)
        // Only this inner column scrolls, so the header above stays fixed while the form scrolls
        // beneath it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(KrmTheme.spacing),
            verticalArrangement = Arrangement.spacedBy(KrmTheme.spacing),
        ) {
            // Copies the string fields delivered by the lock banner into the form; dates keep only yyyy-MM-dd.
            EditLockBanner(
                editLock,
                remember {
                    { f: Map<String, Any?> ->
                        (f["title"] as? String)?.let { title.value = it }
                        (f["notes"] as? String)?.let { notes.value = it }
                        (f["date"] as? String)?.let { date.value = it.take(10) }
                        (f["due_date"] as? String)?.let { dueDate.value = it.take(10) }
                        (f["valid_until"] as? String)?.let { validUntil.value = it.take(10) }
                        (f["vat_regime"] as? String)?.let { vatRegime.value = it }
                        (f["legal_notices"] as? String)?.let { legalNotices.value = it }
                    }
                },
            )

            // A non-null error, set by a failed save, is shown above the form. Starting a new save
            // resets it to null.
            error.value?.let { KrmErrorBanner(it) }

            KrmCard(padding = 12.dp) {
                OutlinedTextField(
                    value = title.value,
                    onValueChange = { title.value = it },
                    label = { Text("Titre") },
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = date.value,
                    onValueChange = { date.value = it },
                    label = { Text("Date") },
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = dueDate.value,
                    onValueChange = { dueDate.value = it },
                    label = { Text("Échéance") },
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = validUntil.value,
                    onValueChange = { validUntil.value = it },
                    label = { Text("Valide jusqu'au") },
                    modifier = Modifier.fillMaxWidth(),
                )
            }

            KrmCard(padding = 12.dp) {
                OutlinedTextField(
                    value = notes.value,
                    onValueChange = { notes.value = it },
                    label = { Text("Notes") },
                    modifier = Modifier.fillMaxWidth(),
                )
            }

            // VAT regime and legal notices are shown only when showVat is true, and saveDocument
            // sends them only under the same condition.
            if (showVat) {
                KrmCard(padding = 12.dp) {
                    OutlinedTextField(
                        value = vatRegime.value,
                        onValueChange = { vatRegime.value = it },
                        label = { Text("Régime de TVA") },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // Each mention block becomes a button that appends its body on a new line.
                    // With blank notices the body replaces them; with notices "A" and a body "B"
                    // the result is "A\nB".
                    mentionBlocks.value.forEach { block ->
                        TextButton(onClick = {
                            legalNotices.value = if (legalNotices.value.isBlank()) block.body
                            else legalNotices.value + "\n" + block.body
                        }) {
                            Text(block.label)
                        }
                    }
                    OutlinedTextField(
                        value = legalNotices.value,
                        onValueChange = { legalNotices.value = it },
                        label = { Text("Mentions légales") },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }

            // These three fields are free text. saveDocument sends the discount type as typed and
            // parses the two amounts into numbers.
            KrmCard(padding = 12.dp) {
                OutlinedTextField(
                    value = discountType.value,
                    onValueChange = { discountType.value = it },
                    label = { Text("Type de remise") },
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = discountValue.value,
                    onValueChange = { discountValue.value = it },
                    label = { Text("Remise") },
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = shippingHt.value,
                    onValueChange = { shippingHt.value = it },
                    label = { Text("Frais de port HT") },
                    modifier = Modifier.fillMaxWidth(),
                )
            }

            // The caller decides dateFormatOk. While it is false, this hint appears and the save
            // button stays disabled.
            if (!dateFormatOk) {
                Text(
                    "Format de date attendu : AAAA-MM-JJ.",
                    color = KrmTheme.danger,
                    style = KrmTheme.captionFont,
                )
            }

            // The button is disabled while saving, so a second tap cannot start a parallel update.
            // The states are not remember keys because they are read through value when the click
            // happens, so the latest typed text is always used.
            KrmPrimaryButton(
                text = if (saving.value) "Enregistrement\u2026" else "Enregistrer",
                icon = Icons.Filled.Save,
                loading = saving.value,
                enabled = !saving.value && dateFormatOk && editLock.canSave,
                onClick = remember(
                    repo, dateFormatOk, editLock, showVat, initialFields,
                    onDismiss, scope, d, onSaved, store,
                ) {
                    {
                        saveDocument(
                            repo, dateFormatOk, editLock, onDismiss, scope, saving, showVat,
                            title, date, dueDate, validUntil, notes, discountType, discountValue,
                            shippingHt, vatRegime, legalNotices, initialFields, d, onSaved, store, error,
                        )
                    }
                },
            )
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Not a composable: it starts the save work in the caller's scope and reports back only through
 * saving, error, onSaved and onDismiss.
 */
private fun saveDocument(
    repository: DocumentRepository,
    dateFormatOk: Boolean,
    editLock: EditLockController,
    onDismiss: () -> Unit,
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    showVat: Boolean,
    titleState: MutableState<String>,
    dateState: MutableState<String>,
    dueDateState: MutableState<String>,
    validUntilState: MutableState<String>,
    notesState: MutableState<String>,
    discountType: MutableState<String>,
    discountValue: MutableState<String>,
    shippingHt: MutableState<String>,
    vatRegime: MutableState<String>,
    legalNotices: MutableState<String>,
    initialFields: Map<String, Any?>,
    detail: DocDetail,
    onSaved: (DocDetail) -> Unit,
    store: AuthStore,
    error: MutableState<String?>,
) {
    // These two checks repeat the button's enabled conditions, so a click that arrives after the
    // lock or date check changed does nothing.
    if (!dateFormatOk) return
    if (!editLock.canSave) return
    // saving is raised before the coroutine starts, so the button shows the loading state right
    // away. Each outcome below lowers it again.
    saving.value = true
    error.value = null
    scope.launch {
        // The map starts from initialFields, so any key not edited in this form is sent back
        // unchanged. The puts below then replace the edited keys.
        val fields = buildMap<String, Any?> {
            putAll(initialFields)
            // Text fields are trimmed before sending. A field left blank is sent as an empty
            // string, not omitted.
            put("title", titleState.value.trim())
            put("date", dateState.value.trim())
            put("due_date", dueDateState.value.trim())
            put("valid_until", validUntilState.value.trim())
            put("notes", notesState.value.trim())
            put("discount", buildMap<String, Any?> {
                put("type", discountType.value)
                // The amount is parsed after trimming. " 15 " becomes 15.0, while an empty field
                // or a comma decimal such as "12,5" fails to parse and is sent as 0.0.
                put("value", discountValue.value.trim().toDoubleOrNull() ?: 0.0)
            })
            // Uses the same fallback as the discount: text that does not parse becomes 0.0.
            put("shipping_ht", shippingHt.value.trim().toDoubleOrNull() ?: 0.0)
            // When showVat is false, these keys keep whatever initialFields held, or stay absent.
            if (showVat) {
                put("vat_regime", vatRegime.value.trim())
                // Legal notices are sent exactly as typed, without trimming, so their line breaks
                // and spacing are kept.
                put("legal_notices", legalNotices.value)
            }
        }
        // Any exception from the update lands in onFailure instead of escaping the coroutine. On
        // success, update returns the refreshed detail.
        runCatching { repository.update(detail.uuid, fields) }
            .onSuccess { fresh ->
                saving.value = false
                // The fresh detail is handed to the caller before the sheet is dismissed.
                onSaved(fresh)
                onDismiss()
            }
            .onFailure { t ->
                saving.value = false
                // Shows the exception's own message, or a generic save error when the message is
                // null.
                error.value = t.message ?: "Erreur de sauvegarde"
            }
    }
}
