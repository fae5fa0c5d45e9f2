/*
 * Shows the body of the lift prompt: the reserve's label, or "Réserve" when it has none, above an
 * optional multi-line note bound to noteState.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.material3.Text
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.theme.KrmTheme

@Composable
fun AffaireReceptionsNoteField(res: Reserve, noteState: MutableState<String>) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(res.label ?: "Réserve", style = KrmTheme.bodyFont, color = KrmTheme.Gray.g800)
        // Remembered per noteState so the field keeps a stable callback. Each edit replaces the
        // whole note text.
        val onNoteChange = remember(noteState) { { it: String -> noteState.value = it } }
        // The note held here is trimmed later by liftReserveAction, which sends a blank note as
        // null.
        KrmTextField("Note de levée (facultatif)", noteState.value, onNoteChange, singleLine = false, minLines = 2)
    }
}
