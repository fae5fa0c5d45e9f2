package com.renmefen.mobile.ui.expenses

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.forms.FormFieldErrors
import com.renmefen.mobile.ui.forms.FormFieldKeys
import com.renmefen.mobile.ui.forms.ServerFormSchema
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Enregistrement de la feuille « nouvelle note de frais » : validation du formulaire,
// création de la note, puis ajout de chaque ticket en attente comme ligne.
internal fun expenseNewSheetSave(
    repo: ExpenseRepository?,
    canSave: Boolean,
    sc: ServerFormSchema?,
    scope: CoroutineScope,
    title: MutableState<String>,
    notes: MutableState<String>,
    affaire: MutableState<Pair<Long, String>?>,
    customer: MutableState<Pair<Long, String>?>,
    watched: Map<String, Any?>,
    fieldErrs: MutableState<FormFieldErrors>,
    error: MutableState<String?>,
    pending: SnapshotStateList<PendingReceipt>,
    onCreated: (ExpenseDetail) -> Unit,
    store: AuthStore,
    saving: MutableState<Boolean>,
    createdNote: MutableState<ExpenseDetail?>,
    lastDetail: MutableState<ExpenseDetail?>,
    progress: MutableState<String?>,
    lineSchema: MutableState<ServerFormSchema?>,
) {
    val r = repo ?: return
    if (!canSave) return
    // Validation locale avant tout appel réseau.
    val local = ExpenseReportForm.issues(
        sc, title.value, notes.value,
    )
    if (local.isNotEmpty()) {
        fieldErrs.value = FormFieldErrors.local(local, watched)
        error.value = fieldErrs.value.banner(FormFieldKeys.EXPENSE_REPORT)
        return
    }
    // Enregistrement de la note (une seule fois), puis rattachement de chaque
    // ticket en attente en ligne. Plusieurs tickets -> plusieurs lignes.
    scope.launch {
        saving.value = true; error.value = null; fieldErrs.value = FormFieldErrors()
        try {
            // Reusing the note created on an earlier attempt means a retry never creates a second
            // note; if creation throws, createdNote stays null and the next attempt creates it
            // again.
            val note = createdNote.value ?: r.create(
                ExpenseReportForm.body(
                    sc, title.value, notes.value,
                    affaire.value?.first, customer.value?.first,
                )
            ).also { createdNote.value = it }
            if (pending.isEmpty()) {
                // lastDetail is preferred because it reflects lines added on an earlier attempt,
                // which the first note response lacks.
                onCreated(lastDetail.value ?: note)
            } else {
                // Les tickets ajoutés sont retirés de la liste : un nouvel essai
                // ne les renvoie pas.
                val categories = runCatching { r.categories().items ?: emptyList() }.getOrDefault(emptyList())
                // Prefers the mileage category, else the first one; it is null when the fetch
                // fails or returns nothing.
                val mileage = categories.firstOrNull { it.isMileage == true }
                    ?: categories.firstOrNull()
                var current = lastDetail.value ?: note
                val failed = mutableListOf<Pair<Int, String>>() // (position, message lisible)
                val unread = mutableListOf<Int>() // montant non lu par l'IA
                val done = mutableListOf<PendingReceipt>()
                // Works on a copy, so positions stay fixed and are reported 1-based (i + 1).
                val snapshot = pending.toList()
                snapshot.forEachIndexed { i, receipt ->
                    progress.value = "Analyse et création des lignes… (${i + 1}/${snapshot.size})"
                    // Each receipt is scanned at most once, and never when manual text was
                    // entered. A failed scan leaves scan null but still marks it scanned, so
                    // retries do not call the scanner again.
                    if (!receipt.scanned && receipt.manual.isBlank()) {
                        receipt.scan = runCatching { r.scanReceipt(receipt.bytes) }.getOrNull()
                        receipt.scanned = true
                    }
                    val fields = ExpenseTicketLines.fields(
                        i, LocalDate.now(), receipt.scan,
                        receipt.manual, mileage?.id,
                        // Référentiel : la limite vient du schéma serveur des lignes.
                        ExpenseLineForm.descriptionMax(
                            lineSchema.value,
                        ),
                    )
                    if (fields == null) {
                        // Montant non lu : l'utilisateur le saisit à la main.
                        unread += i + 1
                        receipt.problem = "Montant non lu par l'IA : saisissez-le."
                    } else {
                        try {
                            current = r.addLine(note.id, fields, receipt.bytes)
                            done += receipt
                        } catch (e: Exception) {
                            val message = store.errorText(e)
                            failed += (i + 1) to message
                            receipt.problem = message
                        }
                    }
                }
                // Only receipts whose line was added are removed. Unread or failed ones stay, with
                // problem set for display.
                pending.removeAll(done)
                lastDetail.value = current
                // A non-null summary means some receipts were left over: it is shown as the error
                // and onCreated is not called.
                ExpenseTicketLines.summary(failed, unread)?.let {
                    error.value = it
                } ?: onCreated(current)
            }
        } catch (e: Exception) {
            fieldErrs.value = FormFieldErrors.of(e, watched)
            error.value = fieldErrs.value.banner(FormFieldKeys.EXPENSE_REPORT, store.errorText(e))
        }
        saving.value = false; progress.value = null
    }
}
