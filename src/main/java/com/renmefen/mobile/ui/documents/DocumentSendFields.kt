/*
 * Shows the e-mail subject and message as two stacked text fields, each bound to a caller-owned
 * MutableState, so every keystroke writes back to that state and the caller reads both values when
 * sending.
 */
package com.renmefen.mobile.ui.documents

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.components.KrmTextField

/**
 * Champs du bloc d'envoi par e-mail (sujet + message).
 */
@Composable
internal fun ColumnScope.DocumentSendFields(
    subjectState: MutableState<String>,
    bodyState: MutableState<String>,
) {
    KrmTextField(
        "Sujet",
        subjectState.value,
        { subjectState.value = it },
        capitalization = KeyboardCapitalization.Sentences,
    )
    Spacer(Modifier.height(10.dp))
    // The message field is multi-line and keeps five lines of height even when it is empty.
    KrmTextField(
        "Message",
        bodyState.value,
        { bodyState.value = it },
        singleLine = false,
        minLines = 5,
        capitalization = KeyboardCapitalization.Sentences,
    )
}
