/*
 * Shows the finance screen's modal layers from state that the screen owns. A bottom sheet appears
 * while addingSchedule or addingAmendment is true, and a confirmation dialog appears while one of
 * the four confirm states holds an item. Confirmed writes go through act, so they reload every
 * block and set a banner. Invoicing is the exception: it keeps the returned invoice in lastInvoice
 * instead of setting a banner. A layer is closed by resetting its state to false or null.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.VatRateOptions
import com.renmefen.mobile.ui.components.KrmDatePickerDialog
import com.renmefen.mobile.ui.components.KrmModalBottomSheet
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Feuilles d'ajout (échéance, avenant) et confirmations (facturer, payée, suppressions) de l'écran finance. */
@Composable
internal fun AffaireFinanceDialogs(
    repo: AffaireFieldRepository, scope: CoroutineScope, uuid: String, store: AuthStore, billingOn: Boolean, subsOn: Boolean,
    busy: MutableState<Boolean>, error: MutableState<String?>, banner: MutableState<String?>,
    lastInvoice: MutableState<AInvoiceResult?>, billing: MutableState<ABilling?>,
    schedules: MutableState<List<Schedule>?>, schedulesCan: MutableState<Map<String, Boolean>>,
    schedulesError: MutableState<String?>, addingSchedule: MutableState<Boolean>,
    confirmInvoice: MutableState<Schedule?>, confirmPaid: MutableState<Schedule?>, confirmDeleteSchedule: MutableState<Schedule?>,
    subcontracts: MutableState<ASubcontracts?>, amendments: MutableState<Amendments?>, amendmentsError: MutableState<String?>,
    addingAmendment: MutableState<Boolean>, confirmDeleteAmendment: MutableState<Amendment?>,
) {
    // Binds the shared screen state once, so each confirmation supplies only its banner text and
    // its repository call.
    fun run(ok: String, action: suspend AffaireFieldRepository.() -> Unit) = act(
        repo, scope, busy, store, error, banner, uuid, billingOn, subsOn, schedules, schedulesCan, schedulesError,
        amendments, amendmentsError, billing, subcontracts, ok, action,
    )
    if (addingSchedule.value) {
        // These fields are remembered only while the sheet is in composition. Once addingSchedule
        // turns false they are dropped, so every new sheet starts empty.
        val localError = remember { mutableStateOf<String?>(null) }
        val label = remember { mutableStateOf("") }
        val pct = remember { mutableStateOf("") }
        val amount = remember { mutableStateOf("") }
        val servedVat = remember(store) { VatRateOptions.served(store).orEmpty() }
        // Recomputed only when servedVat changes. The fixed list of four rates is passed to
        // VatRateOptions.options together with the served rates.
        val vatOptions = remember(servedVat) { VatRateOptions.options(servedVat, listOf(0.0, 5.5, 10.0, 20.0)) }
        // Defaults to 20.0, which is one of the four listed rates.
        val vat = remember { mutableStateOf(20.0) }
        val due = remember { mutableStateOf("") }
        val picking = remember { mutableStateOf(false) }
        KrmModalBottomSheet(onDismissRequest = { addingSchedule.value = false }) {
            // AffaireFinanceSheetContent returns a content lambda, which is invoked here with the
            // sheet's own scope.
            AffaireFinanceSheetContent(
                repo, scope, uuid, store, billingOn, subsOn, localError, label, pct, amount, vatOptions, servedVat, vat,
                due, picking, addingSchedule, busy, error, banner, schedules, schedulesCan, schedulesError,
                amendments, amendmentsError, billing, subcontracts,
            )(this)
        }
        // The picker is drawn outside the sheet. A null pick sets the due date to an empty string,
        // and both the dismiss and the pick close the picker.
        if (picking.value) KrmDatePickerDialog(due.value, { picking.value = false }) { due.value = it.orEmpty(); picking.value = false }
    }
    if (addingAmendment.value) {
        val localError = remember { mutableStateOf<String?>(null) }
        val label = remember { mutableStateOf("") }
        val amount = remember { mutableStateOf("") }
        // Every new amendment starts with the status draft.
        val status = remember { mutableStateOf("draft") }
        val date = remember { mutableStateOf("") }
        val picking = remember { mutableStateOf(false) }
        val description = remember { mutableStateOf("") }
        KrmModalBottomSheet(onDismissRequest = { addingAmendment.value = false }) {
            AddAmendmentContent(
                repo, scope, uuid, store, billingOn, subsOn, localError, label, amount, status, date, picking, description,
                addingAmendment, busy, error, banner, schedules, schedulesCan, schedulesError, amendments, amendmentsError,
                billing, subcontracts,
            )
        }
        if (picking.value) KrmDatePickerDialog(date.value, { picking.value = false }) { date.value = it.orEmpty(); picking.value = false }
    }
    // Invoicing bypasses act. The AInvoiceResult is stored for the result card, and the banner is
    // neither set nor cleared.
    confirmInvoice.value?.let { s ->
        Confirm("Facturer l'échéance", "Une facture sera créée pour « ${s.label ?: "l'échéance"} ».", "Facturer", { confirmInvoice.value = null }) {
            scope.launch {
                busy.value = true; error.value = null
                try {
                    lastInvoice.value = repo.invoiceSchedule(uuid, s.id)
                    // Reloads every block after invoicing so the schedule list reflects the new
                    // invoice.
                    load(repo, uuid, store, billingOn, subsOn, schedules, schedulesCan, schedulesError, amendments, amendmentsError, billing, subcontracts)
                } catch (e: Exception) {
                    error.value = store.errorText(e)
                }
                busy.value = false
            }
        }
    }
    confirmPaid.value?.let { s ->
        Confirm("Marquer payée", "L'échéance « ${s.label ?: ""} » sera marquée payée.", "Confirmer", { confirmPaid.value = null }) {
            // The item s was captured before Confirm cleared confirmPaid, so the call still gets
            // its id.
            run("Échéance payée.") { markSchedulePaid(uuid, s.id) }
        }
    }
    confirmDeleteSchedule.value?.let { s ->
        Confirm("Supprimer l'échéance", s.label ?: "Cette échéance sera supprimée.", "Supprimer", { confirmDeleteSchedule.value = null }) {
            run("Échéance supprimée.") { deleteSchedule(uuid, s.id) }
        }
    }
    confirmDeleteAmendment.value?.let { a ->
        Confirm("Supprimer l'avenant", a.label ?: "Cet avenant sera supprimé.", "Supprimer", { confirmDeleteAmendment.value = null }) {
            run("Avenant supprimé.") { deleteAmendment(uuid, a.id) }
        }
    }
}

/**
 * The confirm button closes the dialog before running onOk, which clears the confirm state while
 * the write starts. Only the label Supprimer is drawn in the danger colour.
 */
@Composable
private fun Confirm(title: String, text: String, ok: String, onDismiss: () -> Unit, onOk: () -> Unit) = AlertDialog(
    onDismissRequest = onDismiss,
    title = { Text(title) },
    text = { Text(text) },
    confirmButton = { TextButton(onClick = { onDismiss(); onOk() }) { Text(ok, color = if (ok == "Supprimer") KrmTheme.danger else KrmTheme.Gray.g900) } },
    dismissButton = { TextButton(onClick = onDismiss) { Text("Annuler") } },
)
