/*
 * Renders the buying-invoice VAT card: a text field for the pre-tax amount and a horizontally
 * scrollable row with one chip per entry in taxRates. The caller owns both MutableState values,
 * and edits write straight into them. Chip labels come from VatRateOptions.label with the served
 * rates, and selection is tested with VatRateOptions.same rather than plain equality.
 */
package com.renmefen.mobile.ui.documents

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.VatRateDto
import com.renmefen.mobile.data.VatRateOptions
import com.renmefen.mobile.ui.components.KrmChip
import com.renmefen.mobile.ui.components.KrmSectionLabel
import com.renmefen.mobile.ui.components.KrmTextField

/** "Montant HT" + "Taux de TVA" — the buying-invoice VAT card. */
@Composable
fun ColumnScope.BuyingInvoiceVatSection(
    totalHtText: MutableState<String>,
    taxRates: List<Double>,
    taxRate: MutableState<Double?>,
    servedVat: List<VatRateDto>,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Keeps the raw typed text with no parsing; each keystroke replaces totalHtText.value.
        KrmTextField("Montant HT (€)", totalHtText.value, { totalHtText.value = it }, placeholder = "0,00")
        KrmSectionLabel("Taux de TVA", Modifier.padding(0.dp))
        // Scrolls sideways so every chip stays reachable on narrow screens instead of wrapping.
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            for (rate in taxRates) {
                // A null taxRate leaves no chip selected. Tapping a chip stores that exact list
                // value, and tapping it again keeps it, so the choice can't be cleared here.
                KrmChip(
                    label = VatRateOptions.label(rate, servedVat),
                    selected = taxRate.value?.let { VatRateOptions.same(it, rate) } == true,
                    onClick = { taxRate.value = rate },
                )
            }
        }
    }
}
