/*
 * Renders four text fields bound to caller-owned MutableState strings, and each edit writes
 * straight into its state, so the field recomposes and the owner reads the current text when it
 * needs it. The class keeps no state of its own. Because invoke is a ColumnScope extension, it can
 * only be called inside a Column with this instance in scope.
 */
package com.renmefen.mobile.ui.documents

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.components.KrmTextField

/**
 * Title and date fields of the document edit sheet: title, document
 * date, due date and validity date, separated by spacers.
 */
class DocumentEditSheetFields(
    private val title: MutableState<String>,
    private val date: MutableState<String>,
    private val dueDate: MutableState<String>,
    private val validUntil: MutableState<String>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // Sentence capitalization suits the free-text subject, unlike the three number-keyboard
        // date fields below.
        KrmTextField(
            "Titre / objet",
            title.value,
            { title.value = it },
            placeholder = "Objet du document",
            capitalization = KeyboardCapitalization.Sentences,
        )
        Spacer(Modifier.height(10.dp))
        // Each date field shows a year-month-day placeholder with a number keyboard, but the typed
        // text is stored unchanged, with no parsing here.
        KrmTextField(
            "Date du document",
            date.value,
            { date.value = it },
            placeholder = "AAAA-MM-JJ",
            keyboardType = KeyboardType.Number,
        )
        Spacer(Modifier.height(10.dp))
        KrmTextField(
            "Échéance",
            dueDate.value,
            { dueDate.value = it },
            placeholder = "AAAA-MM-JJ",
            keyboardType = KeyboardType.Number,
        )
        Spacer(Modifier.height(10.dp))
        KrmTextField(
            "Valable jusqu'au",
            validUntil.value,
            { validUntil.value = it },
            placeholder = "AAAA-MM-JJ",
            keyboardType = KeyboardType.Number,
        )
    }
}
