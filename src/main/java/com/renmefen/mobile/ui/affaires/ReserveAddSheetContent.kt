/*
 * Renders a form for adding a reserve inside a column, with every field value held in MutableState
 * objects that the caller passes in, so the values outlive this class and the caller can read or
 * reset them. Typing, chip taps and photo picks write back into those states. The date row only
 * raises the picking flag, so the caller must open a date picker and fill the due state itself.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.ui.components.KrmChip
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.theme.KrmTheme

// Formulaire d'ajout d'une réserve : libellé (obligatoire), description,
// gravité (chips), échéance de levée, photo optionnelle. [onSubmit] reçoit
// (libellé, description, gravité, échéance, photo) ; le libellé et la
// description sont rognés, une description vide est envoyée à null.
class ReserveAddSheetContent(
    private val photosOn: Boolean,
    private val onSubmit: (label: String, description: String?, severity: String, eta: String, photo: PickedFile?) -> Unit,
    private val labelState: MutableState<String>,
    private val descriptionState: MutableState<String>,
    private val severityState: MutableState<String>,
    private val dueState: MutableState<String>,
    private val pickingState: MutableState<Boolean>,
    private val photoState: MutableState<PickedFile?>,
)
{

    @Composable
    fun ColumnScope.Content() {
        var label by labelState
        var description by descriptionState
        var severity by severityState
        // Only read here, because this form never writes the due date; it changes only when
        // outside code updates dueState.
        val due by dueState
        var picking by pickingState
        var photo by photoState

        KrmTextField("Réserve *", label, { label = it }, placeholder = "Ex. Plinthe décollée, chambre 2")
        KrmTextField("Description", description, { description = it }, singleLine = false, minLines = 2)

        Text("GRAVITÉ", style = KrmTheme.labelFont, color = KrmTheme.Gray.textMuted)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // Each entry splits into a stored value and a displayed label, and a chip is selected
            // when its value equals the current severity, so no chip is selected if severity
            // matches no entry.
            RESERVE_SEVERITIES.forEach { (value, lbl) ->
                KrmChip(label = lbl, selected = severity == value, onClick = { severity = value })
            }
        }

        DateRow(label = "Échéance de levée", value = due, onPick = { picking = true })

        // With photos off the picker is hidden, but the current photoState value is still passed
        // to onSubmit.
        if (photosOn) FieldPhotoPicker(photo = photo, onPhotoChange = { photo = it })

        // The button is enabled only once the label has a non-space character, so a label of "  "
        // keeps it disabled and onSubmit never receives an empty trimmed label.
        KrmPrimaryButton(
            text = "Ajouter la réserve",
            icon = Icons.Filled.Warning,
            enabled = label.isNotBlank(),
            onClick = { onSubmit(label.trim(), description.trim().ifBlank { null }, severity, due, photo) },
        )
    }
}
