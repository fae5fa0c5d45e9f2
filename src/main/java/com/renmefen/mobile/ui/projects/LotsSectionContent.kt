/*
 * Renders a list of project lots as rows, each with an optional tap action and edit button,
 * separated by indented dividers and followed by an optional add button. Taps only write to two
 * MutableState holders owned by the caller: editingLot gets the tapped lot, and lotEdit gets true
 * paired with a lot to edit or with null to create one.
 */
package com.renmefen.mobile.ui.projects

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.ui.components.KrmDivider
import com.renmefen.mobile.ui.components.KrmSecondaryButton

import kotlin.Pair

@Composable
internal fun LotsSectionContent(
    lots: List<ProjectLot>,
    lotCreate: Boolean,
    lotUpdate: Boolean,
    canLot: Boolean,
    editingLot: MutableState<ProjectLot?>,
    lotEdit: MutableState<Pair<Boolean, ProjectLot?>?>
) {
    lots.forEachIndexed { i, lot ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) {
                // Rows are tappable only when canLot is set and the lot has an id; otherwise
                // LotRow receives null.
                LotRow(lot, if (canLot && lot.id != null) {
                    // Keyed on lot, so the same lambda is reused until that lot changes.
                    remember(lot) { { editingLot.value = lot } }
                } else {
                    null
                })
            }
            // The edit button likewise needs lotUpdate and a non-null id.
            if (lotUpdate && lot.id != null) IconButton(remember(lot) { { lotEdit.value = true to lot } }) {
                Icon(
                    Icons.Filled.Edit,
                    "Modifier le lot",
                    modifier = Modifier.size(18.dp)
                )
            }
        }
        // Divider between rows, indented past the lot icon
        if (i < lots.lastIndex) KrmDivider(Modifier, 46.dp)
    }
    if (lotCreate) {
        // Three lots give two indented dividers between rows plus this full divider; with no lots
        // the button stands alone.
        if (lots.isNotEmpty()) KrmDivider()
        Box(Modifier.padding(10.dp)) {
            // A null second component signals creating a new lot.
            KrmSecondaryButton("Ajouter un lot", icon = Icons.Filled.Add, onClick = remember { { lotEdit.value = true to null } })
        }
    }
}
