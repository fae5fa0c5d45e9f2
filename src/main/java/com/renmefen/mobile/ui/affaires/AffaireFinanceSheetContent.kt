/*
 * Renders the add-schedule form and, on submit, validates the percentage and amount before handing
 * `act` a block that calls `addSchedule`. Field values, the error texts and the result lists are
 * all MutableState objects passed in by the caller, so the sheet reads and writes them directly
 * and the caller sees each change on recomposition. `act` also receives the busy, error, banner
 * and list states, along with the billing and subcontracting flags.
 */
package com.renmefen.mobile.ui.affaires

import com.renmefen.mobile.ui.affaires.AffaireForm.parseNum
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.VatRateDto
import com.renmefen.mobile.data.VatRateOptions
import com.renmefen.mobile.ui.components.KrmChip
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.theme.KrmTheme

import kotlinx.coroutines.CoroutineScope

/** Sheet: add a schedule (label, %, montant HT, TVA, échéance). */
internal class AffaireFinanceSheetContent(
    private val repo: AffaireFieldRepository, private val scope: CoroutineScope,
    private val uuid: String, private val store: AuthStore,
    private val billingOn: Boolean, private val subsOn: Boolean,
    private val localError: MutableState<String?>,
    private val label: MutableState<String>, private val pct: MutableState<String>,
    private val amount: MutableState<String>, private val vatOptions: List<Double>,
    private val servedVat: List<VatRateDto>, private val vat: MutableState<Double>,
    private val due: MutableState<String>, private val picking: MutableState<Boolean>,
    private val addingSchedule: MutableState<Boolean>,
    private val busy: MutableState<Boolean>, private val error: MutableState<String?>,
    private val banner: MutableState<String?>,
    private val schedules: MutableState<List<Schedule>?>, private val schedulesCan: MutableState<Map<String, Boolean>>,
    private val schedulesError: MutableState<String?>,
    private val amendments: MutableState<Amendments?>, private val amendmentsError: MutableState<String?>,
    private val billing: MutableState<ABilling?>, private val subcontracts: MutableState<ASubcontracts?>,
) {
    @Composable
    operator fun invoke(sheet: ColumnScope) = with(sheet) {
        // In the code shown, `localError` is only set by the submit handler below and is never
        // cleared here.
        localError.value?.let { KrmErrorBanner(it) }
        KrmTextField("Libellé *", label.value, { label.value = it }, placeholder = "Ex. Acompte à la commande")
        // The 0.4 and 0.6 weights share the row width, so the amount field gets 60 percent of it.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            KrmTextField("Pourcentage *", pct.value, { pct.value = it }, modifier = Modifier.weight(0.4f), keyboardType = KeyboardType.Decimal)
            KrmTextField("Montant HT *", amount.value, { amount.value = it }, modifier = Modifier.weight(0.6f), keyboardType = KeyboardType.Decimal)
        }
        Text("TVA", style = KrmTheme.labelFont, color = KrmTheme.Gray.textMuted)
        Row(
            Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top,
        ) {
            // There is one chip per rate in `vatOptions`. Its label is built from the rate and
            // `servedVat`, it appears selected when `VatRateOptions.same` matches it against the
            // current `vat`, and tapping it stores that rate.
            vatOptions.forEach { rate ->
                KrmChip(VatRateOptions.label(rate, servedVat), VatRateOptions.same(vat.value, rate)) { vat.value = rate }
            }
        }
        // Tapping only sets `picking` to true; `due` is not changed at this point.
        DateRow("Échéance", due.value) { picking.value = true }
        // The button is enabled only when label, percentage and amount are non-blank. The due date
        // is not required for it.
        KrmPrimaryButton(
            "Ajouter l'échéance",
            icon = Icons.Filled.Payments,
            enabled = label.value.isNotBlank() && pct.value.isNotBlank() && amount.value.isNotBlank(),
        ) {
            // A null result from `parseNum` counts as invalid in the checks below.
            val p = parseNum(pct.value)
            val a = parseNum(amount.value)
            when {
                // Both bounds are inclusive, so 0 and 100 pass and 100.5 fails. The percentage is
                // checked first, so when both inputs are bad only its message appears.
                p == null || p < 0.0 || p > 100.0 -> localError.value = "Pourcentage entre 0 et 100."
                // An amount of zero is accepted; only negative or unparsed amounts are rejected.
                a == null || a < 0.0 -> localError.value = "Montant illisible."
                else -> {
                    // `addingSchedule` is set to false before `act` is called.
                    addingSchedule.value = false
                    // `p` and `a` are fixed at click time. The block reads `label`, `vat` and
                    // `due` only when it runs, so those values are taken at that moment.
                    act(repo, scope, busy, store, error, banner, uuid, billingOn, subsOn,
                        schedules, schedulesCan, schedulesError, amendments, amendmentsError, billing, subcontracts,
                        "Échéance ajoutée.",
                    ) {
                        addSchedule(uuid,
                            percentage = p, amountHt = a,
                            label = label.value, vatRate = vat.value, dueDate = due.value,
                        )
                    }
                }
            }
        }
    }
}
