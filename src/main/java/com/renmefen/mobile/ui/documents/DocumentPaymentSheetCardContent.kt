/*
 * Renders the form fields of a payment entry card inside a column: date, amount, a payment method
 * picker, reference and notes. Every field is controlled, showing the value passed in and
 * reporting edits through its callback, so the caller holds all values and must pass updated ones
 * back for typing to show. The picker's open flag lives in a MutableState owned by the caller,
 * which this function reads and writes. Fields stack in the order declared, separated by fixed
 * spacers.
 */
package com.renmefen.mobile.ui.documents

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.theme.KrmTheme

@Composable
internal fun ColumnScope.DocumentPaymentSheetCardContent(
    date: String,
    onDateChange: (String) -> Unit,
    amount: String,
    onAmountChange: (String) -> Unit,
    paymentMethods: List<Pair<String, String>>,
    method: String,
    onMethodChange: (String) -> Unit,
    methodMenu: MutableState<Boolean>,
    primary: Color,
    reference: String,
    onReferenceChange: (String) -> Unit,
    notes: String,
    onNotesChange: (String) -> Unit,
) {
    // Delegating to the caller's MutableState means setting this variable updates that state, so
    // the open flag survives recomposition of this function.
    var methodMenuOpen by methodMenu

    // The text is passed through unchanged, and nothing here checks it against the year-month-day
    // pattern the placeholder shows.
    KrmTextField(
        label = "Date",
        value = date,
        onValueChange = onDateChange,
        placeholder = "AAAA-MM-JJ",
        keyboardType = KeyboardType.Number,
    )

    Spacer(Modifier.height(10.dp))

    // For example, typing "12a,5" reports "12,5". Because both '.' and ',' pass the filter,
    // "1.2,3" is also kept as typed.
    KrmTextField(
        label = "Montant",
        value = amount,
        // Keep only digits and decimal separators
        onValueChange = { raw -> onAmountChange(raw.filter { it.isDigit() || it == '.' || it == ',' }) },
        placeholder = "0,00",
        keyboardType = KeyboardType.Decimal,
    )

    Spacer(Modifier.height(10.dp))

    Text(
        "Méthode",
        style = KrmTheme.font(12.5, FontWeight.SemiBold),
        color = KrmTheme.Gray.g700,
    )
    Spacer(Modifier.height(6.dp))
    // The Box holds both the selector row and the menu, so the DropdownMenu is positioned relative
    // to the row.
    Box {
        Row(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(KrmTheme.radiusControl))
                .background(KrmTheme.cardBackground)
                .border(1.dp, KrmTheme.border, RoundedCornerShape(KrmTheme.radiusControl))
                .clickable { methodMenuOpen = true }
                .padding(horizontal = 12.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Shows the label of the first pair whose id equals method. If no pair matches, for
            // example when method is an id missing from paymentMethods, the raw id is shown
            // instead.
            Text(
                paymentMethods.find { it.first == method }?.second ?: method,
                modifier = Modifier.weight(1f),
                style = KrmTheme.bodyFont,
                color = KrmTheme.Gray.g900,
            )
            Icon(Icons.Filled.ArrowDropDown, null, tint = KrmTheme.Gray.g500)
        }
        // Dismissing closes the menu without calling onMethodChange, so the selection stays as it
        // was.
        DropdownMenu(
            expanded = methodMenuOpen,
            onDismissRequest = { methodMenuOpen = false },
            containerColor = KrmTheme.cardBackground,
        ) {
            // Each pair is destructured as (id, label). Picking an item reports the id, not the
            // label, and then closes the menu.
            paymentMethods.forEach { (id, label) ->
                DropdownMenuItem(
                    text = { Text(label, style = KrmTheme.bodyFont, color = primary) },
                    onClick = {
                        onMethodChange(id)
                        methodMenuOpen = false
                    },
                )
            }
        }
    }

    Spacer(Modifier.height(10.dp))

    KrmTextField(
        label = "Référence (optionnel)",
        value = reference,
        onValueChange = onReferenceChange,
        placeholder = "N° de virement, chèque…",
    )

    Spacer(Modifier.height(10.dp))

    // Notes take several lines, showing at least two, and capitalize the first letter of each
    // sentence.
    KrmTextField(
        label = "Notes (optionnel)",
        value = notes,
        onValueChange = onNotesChange,
        capitalization = KeyboardCapitalization.Sentences,
        singleLine = false,
        minLines = 2,
    )
}
