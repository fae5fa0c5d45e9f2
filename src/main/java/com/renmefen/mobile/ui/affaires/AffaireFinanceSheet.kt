/*
 * Builds the add-amendment form inside a column. Each field is bound to a MutableState owned by
 * the caller, so values survive recomposition and stay readable outside. Submitting parses the
 * amount, closes the form by clearing addingAmendment, and passes an addAmendment call to act
 * along with the busy, error, banner and finance states. Blank date and description are sent as
 * null.
 */
package com.renmefen.mobile.ui.affaires

import com.renmefen.mobile.ui.affaires.AffaireForm.parseNum
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Payments
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmChip
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.components.KrmTextField

import kotlinx.coroutines.CoroutineScope

/** Ajout d'avenant : libellé + montant + statut + date + description. */
@Composable
internal fun ColumnScope.AddAmendmentContent(
    repo: AffaireFieldRepository, scope: CoroutineScope, uuid: String, store: AuthStore,
    billingOn: Boolean, subsOn: Boolean,
    localError: MutableState<String?>,
    label: MutableState<String>, amount: MutableState<String>,
    status: MutableState<String>, date: MutableState<String>,
    picking: MutableState<Boolean>, description: MutableState<String>,
    addingAmendment: MutableState<Boolean>, busy: MutableState<Boolean>,
    error: MutableState<String?>, banner: MutableState<String?>,
    schedules: MutableState<List<Schedule>?>, schedulesCan: MutableState<Map<String, Boolean>>,
    schedulesError: MutableState<String?>,
    amendments: MutableState<Amendments?>, amendmentsError: MutableState<String?>,
    billing: MutableState<ABilling?>, subcontracts: MutableState<ASubcontracts?>,
) {
    // Shows only this form's own errors, such as an unreadable amount; act gets a separate error
    // state.
    localError.value?.let { KrmErrorBanner(it) }
    KrmTextField(
        value = label.value,
        onValueChange = { label.value = it },
        label = "Libellé *",
        placeholder = "Ex. Travaux supplémentaires cuisine",
    )
    KrmTextField(
        value = amount.value,
        onValueChange = { amount.value = it },
        label = "Montant HT *",
        keyboardType = KeyboardType.Decimal,
    )
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Each pair is a stored status code and its chip label. A chip is selected when status
        // holds exactly its code, so any other value leaves no chip selected.
        listOf("draft" to "Brouillon", "accepted" to "Accepté", "refused" to "Refusé").forEach { (v, l) ->
            KrmChip(label = l, selected = status.value == v, onClick = { status.value = v })
        }
    }
    // Tapping only sets picking to true; the date itself is not changed here.
    DateRow("Date", date.value) { picking.value = true }
    KrmTextField(
        value = description.value,
        onValueChange = { description.value = it },
        label = "Description",
        singleLine = false,
        minLines = 2,
    )
    // Enabled only when label and amount are not blank, and whitespace counts as blank. The amount
    // is parsed once at click time and captured as amt. The action lambda reads label, status,
    // date and description when act runs it.
    KrmPrimaryButton(
        text = "Ajouter l'avenant",
        icon = Icons.Filled.Payments,
        enabled = label.value.isNotBlank() && amount.value.isNotBlank(),
        onClick = {
            val amt = parseNum(amount.value) ?: run {
                // If the amount cannot be parsed, the form stays open and no request is made; the
                // message appears through the banner at the top.
                localError.value = "Montant illisible."
                // Returns only from the onClick lambda, not from the composable.
                return@KrmPrimaryButton
            }
            addingAmendment.value = false
            act(
                repo = repo, scope = scope, busy = busy, store = store, error = error,
                banner = banner, uuid = uuid, billingOn = billingOn, subsOn = subsOn,
                schedules = schedules, schedulesCan = schedulesCan, schedulesError = schedulesError,
                amendments = amendments, amendmentsError = amendmentsError, billing = billing,
                subcontracts = subcontracts, ok = "Avenant ajouté.",
                action = {
                    repo.addAmendment(
                        uuid,
                            label = label.value, amountHt = amt,
                            status = status.value, date = date.value.ifBlank { null },
                            description = description.value.ifBlank { null },
                    )
                },
            )
        },
    )
}
