/*
 * Shows the form body for adding a reception and sends its values to onSubmit when the button is
 * pressed. All the state is held by the caller and passed in as MutableState holders, so edits
 * here write straight back to the caller. The date row only sets picking to true, so the caller
 * must open a picker and write the chosen date into date.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AssignmentTurnedIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.components.KrmChip
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.components.KrmTextField
import java.time.LocalDate

/**
 * Contenu de la feuille d'ajout d'une réception : type (provisoire / définitive),
 * date, présents et notes. Si aucune date n'est choisie, la date du jour est
 * transmise ; présents et notes vides sont transmis à `null`.
 */
@Composable
internal fun ColumnScope.ReceptionAddSheetContent(
    type: MutableState<String>,
    date: MutableState<String?>,
    picking: MutableState<Boolean>,
    attendees: MutableState<String>,
    notes: MutableState<String>,
    onSubmit: (type: String, date: String, attendees: String?, notes: String?) -> Unit,
) {
    // The two chips act as a single choice, each selected when type.value equals its key, so any
    // other value leaves both unselected.
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        KrmChip("Provisoire", type.value == "provisional") { type.value = "provisional" }
        KrmChip("Définitive", type.value == "final") { type.value = "final" }
    }
    DateRow("Date de réception", date.value) { picking.value = true }
    KrmTextField("Présents", attendees.value, { attendees.value = it }, placeholder = "Maître d'ouvrage, architecte…")
    KrmTextField("Notes", notes.value, { notes.value = it }, singleLine = false, minLines = 3)
    // Stays disabled until date holds a value.
    KrmPrimaryButton(
        "Créer la réception",
        icon = Icons.Filled.AssignmentTurnedIn,
        enabled = date.value != null,
    ) {
        // Text is trimmed before the blank check, so "  " becomes null and " Jean " becomes
        // "Jean"; type is sent as it stands.
        onSubmit(
            type.value,
            date.value ?: LocalDate.now().toString(),
            attendees.value.trim().ifBlank { null },
            notes.value.trim().ifBlank { null },
        )
    }
}
