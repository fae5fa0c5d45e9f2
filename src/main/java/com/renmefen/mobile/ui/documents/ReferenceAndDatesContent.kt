/*
 * Holds the supplier invoice reference and the invoice and due dates in caller-owned MutableState
 * fields, and draws them as a spaced column of one text field and two picker rows. Typing writes
 * straight into the reference state. Tapping a date row only sets its show flag to true, so
 * whatever composes the date picker dialogs must watch those flags and write the chosen date back.
 */
package com.renmefen.mobile.ui.documents

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.components.KrmPickerRow
import com.renmefen.mobile.ui.components.KrmTextField
import java.time.LocalDate

/** Card content with the supplier reference and the invoice and due date pickers. */
internal class ReferenceAndDatesContent(
    val referenceFournisseur: MutableState<String>,
    val date: MutableState<LocalDate?>,
    val showDatePicker: MutableState<Boolean>,
    val dueDate: MutableState<LocalDate?>,
    val showDueDatePicker: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        scope: ColumnScope,
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The properties are copied into locals so each lambda below captures the same
            // MutableState object that the row reads.
            val referenceFournisseur = referenceFournisseur
            KrmTextField(label = "Référence facture fournisseur", value = referenceFournisseur.value, onValueChange = { referenceFournisseur.value = it }, placeholder = "Ex. F-2026-042")
            val date = date
            val showDatePicker = showDatePicker
            // A null date shows as an empty string. Otherwise it is formatted with invDateFmt and
            // only its first character is uppercased. The click raises the flag but never clears
            // it.
            KrmPickerRow(label = "Date de la facture", value = date.value?.format(invDateFmt)?.replaceFirstChar { it.uppercase() } ?: "", onClick = { showDatePicker.value = true })
            val dueDate = dueDate
            val showDueDatePicker = showDueDatePicker
            // The due date uses the same formatting and null handling as the invoice date, with
            // its own flag, so the two pickers can open separately.
            KrmPickerRow(label = "Échéance", value = dueDate.value?.format(invDateFmt)?.replaceFirstChar { it.uppercase() } ?: "", onClick = { showDueDatePicker.value = true })
        }
    }
}
