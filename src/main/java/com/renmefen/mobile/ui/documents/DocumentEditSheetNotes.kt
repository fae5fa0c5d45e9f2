/*
 * Renders one multi-line notes field whose text lives in a MutableState owned by the caller and is
 * edited in place.
 */
package com.renmefen.mobile.ui.documents

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardCapitalization
import com.renmefen.mobile.ui.components.KrmTextField

/** Notes field of the document edit sheet. */
class DocumentEditSheetNotes(
    private val notes: MutableState<String>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // Setting minLines = 3 keeps the field at least three lines tall even when it is empty.
        KrmTextField(
            "Notes",
            notes.value,
            { notes.value = it },
            capitalization = KeyboardCapitalization.Sentences,
            minLines = 3,
        )
    }
}
