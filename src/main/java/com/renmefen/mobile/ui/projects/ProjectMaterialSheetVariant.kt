/*
 * Shows a sheet dialog for entering one material (name, reference, quantity, unit and an optional
 * stock lot) and hands the validated values to onSave. All input is held in remembered local
 * state; StockLotPicker reads lotId and pickingLot and updates them through the lambdas passed to
 * it. Pressing Ajouter checks the input, sets busy and calls onSave, after which busy disables
 * both buttons and dismissal.
 */
package com.renmefen.mobile.ui.projects

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun ProjectMaterialSheet(
    unitDefinitions: List<UnitDefinition>,
    stockLines: List<StockLine>,
    onDismiss: () -> Unit,
    onSave: (label: String, reference: String, quantity: Int, unit: String, lotId: Long?) -> Unit,
) {
    var label by remember { mutableStateOf("") }
    var reference by remember { mutableStateOf("") }
    // Quantity stays as raw text so the field can hold any edit, and it is only parsed when
    // saving.
    var quantity by remember { mutableStateOf("1") }
    var unit by remember { mutableStateOf("unit") }
    // Null means no stock lot is linked, and it is passed to onSave unchanged in that case.
    var lotId by remember { mutableStateOf<Long?>(null) }
    var pickingLot by remember { mutableStateOf(false) }
    // While true, both buttons are disabled and dismissal is ignored.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Dismissal is ignored while a save is in progress.
    KrmSheetDialog(onDismiss = { if (!busy) onDismiss() }) {
            Text("Materiau")
            OutlinedTextField(label, { label = it }, label = { Text("Nom") }, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(reference, { reference = it }, label = { Text("Reference / EAN") }, modifier = Modifier.fillMaxWidth())
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(quantity, { quantity = it }, label = { Text("Qte") }, modifier = Modifier.weight(1f))
                OutlinedTextField(unit, { unit = it }, label = { Text("Unite") }, modifier = Modifier.weight(1f))
            }
            // The picker's three callbacks open the lot list, close it, and choose a lot; choosing
            // stores lotId and closes the list in one step.
            StockLotPicker(unitDefinitions, stockLines, lotId, pickingLot, { pickingLot = true }, { pickingLot = false }, { lotId = it; pickingLot = false }, Modifier.fillMaxWidth())
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = onDismiss, enabled = !busy, modifier = Modifier.weight(1f)) { Text("Annuler") }
                // Inputs are trimmed before checking, so " 3 " saves as 3, while "0", "-2", "abc"
                // or a blank name set the error and skip onSave; a blank unit is saved as "unit".
                Button(onClick = {
                    val qty = quantity.trim().toIntOrNull()
                    val name = label.trim()
                    if (name.isEmpty() || qty == null || qty <= 0) { error = "Nom et quantite requis."; return@Button }
                    busy = true; error = null
                    onSave(name, reference.trim(), qty, unit.trim().ifEmpty { "unit" }, lotId)
                }, enabled = !busy, modifier = Modifier.weight(1f)) { Text("Ajouter") }
            }
    }
}
