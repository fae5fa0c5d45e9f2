/*
 * Shows a contract's dynamic custom fields read-only, grouped by group, and provides a full-screen
 * bottom sheet for editing the editable ones. The read-only section relies on
 * MaintCustomFieldsLogic for grouping, display text and editability. The sheet builds its initial
 * value map with the same logic and keeps values, busy flag, error, field errors and the open date
 * field in remembered state holders. It passes those holders to MaintCustomFieldsSheetContent. Its
 * date picker writes the picked date back into the shared values map and then closes.
 */
package com.renmefen.mobile.ui.maintenance

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmDatePickerDialog
import com.renmefen.mobile.ui.components.KrmDivider
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import com.renmefen.mobile.ui.components.KrmModalBottomSheet
import com.renmefen.mobile.ui.components.rememberEditLock
import com.renmefen.mobile.ui.forms.FormFieldErrors
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary

/*
 * Libellés dynamiques du contrat : affichage en lecture, et édition via une fiche
 * ModalBottomSheet. Les champs (`fields`) viennent du détail du contrat ; les valeurs
 * sont une map uuid-champ → chaîne.
 */

/** Libellés dynamiques en lecture, groupés par `group`. */
@Composable
fun MaintCustomFieldsSection(fields: List<MaintCustomFieldDto>, canEdit: Boolean, onEdit: () -> Unit) {
    // With no custom fields the whole section is omitted, so the header count never reads zero.
    if (fields.isEmpty()) return
    // The header count is the total number of fields, including those whose display value ends up
    // as "—".
    Section("Divers", fields.size.toString()) {
        val groups = MaintCustomFieldsLogic.grouped(fields)
        groups.forEachIndexed { gi, (group, list) ->
            if (groups.size > 1 || group != null) {
                Text(
                    group ?: "Champs sans groupe",
                    Modifier.padding(start = 14.dp, top = 10.dp, end = 14.dp),
                    color = KrmTheme.Gray.g500,
                    style = KrmTheme.font(12.5, FontWeight.SemiBold),
                )
            }
            list.forEachIndexed { fi, f ->
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The 0.45/0.55 weights split the row between label and value, so long values
                    // wrap inside their own column.
                    Text(f.name ?: "—", Modifier.weight(0.45f), color = KrmTheme.Gray.g500, style = KrmTheme.captionFont)
                    Text(
                        MaintCustomFieldsLogic.display(f) ?: "—", Modifier.weight(0.55f),
                        color = KrmTheme.Gray.g900, style = KrmTheme.font(14.0, FontWeight.Medium),
                    )
                }
                // Indented dividers go only between rows of the same group, never after its last
                // row.
                if (fi < list.lastIndex) KrmDivider(indent = 14.dp)
            }
            // Full-width dividers separate groups, and none follows the last group.
            if (gi < groups.lastIndex) KrmDivider()
        }
        // The edit button needs both the permission and at least one editable field, since the
        // sheet edits only that subset.
        if (canEdit && fields.any { MaintCustomFieldsLogic.editable(it) }) {
            KrmDivider()
            // Bouton « Modifier » : ouvre la fiche d'édition.
            TextButton(onClick = onEdit, modifier = Modifier.padding(horizontal = 6.dp)) {
                Icon(Icons.Filled.Edit, null, tint = krmPrimary, modifier = Modifier.size(16.dp))
                Spacer(Modifier.width(6.dp))
                Text("Modifier", color = krmPrimary, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

// ─── Fiche d'édition des champs dynamiques — ModalBottomSheet plein écran ─────────────

/**
 * Fiche d'édition des champs dynamiques modifiables du contrat.
 */
@Composable
fun MaintCustomFieldsSheet(
    repo: MaintenanceRepository,
    contractUuid: String,
    fields: List<MaintCustomFieldDto>,
    onDismiss: () -> Unit,
    onSaved: (MaintContractDetailDto, String) -> Unit,
) {
    val store = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    // Keyed on fields, so the editable subset is recomputed only when a new fields list arrives.
    val editable = remember(fields) { fields.filter { MaintCustomFieldsLogic.editable(it) } }
    // Recomputed on each recomposition, giving the keys of the editable fields as produced by
    // MaintCustomFieldsLogic.key.
    val shown = editable.map { MaintCustomFieldsLogic.key(it.uuid) }
    val initial = remember(fields) { MaintCustomFieldsLogic.initial(fields) }
    // Also keyed on fields, so a new fields list discards pending edits and restarts from the
    // freshly computed initial map.
    val valuesState = remember(fields) { mutableStateOf(initial) }
    var values by valuesState
    // Busy, error, field errors and the open date field are not keyed on fields, so they survive a
    // change of the fields list.
    val busyState = remember { mutableStateOf(false) }
    val busy by busyState
    val errorState = remember { mutableStateOf<String?>(null) }
    val fieldErrorsState = remember { mutableStateOf(FormFieldErrors()) }
    val datePickerState = remember { mutableStateOf<String?>(null) } // clé du champ date ouvert
    var datePicker by datePickerState
    // Copies the current values under keys mapped through MaintCustomFieldsLogic.key, so it
    // follows every edit.
    val watched = values.mapKeys { MaintCustomFieldsLogic.key(it.key) }
    // The lock is identified by the "maintenance_contract" type and this contract's uuid.
    val editLock = rememberEditLock("maintenance_contract", contractUuid)

    // Dismiss : sans effet pendant l'enregistrement.
    KrmModalBottomSheet(
        onDismissRequest = { if (!busy) onDismiss() },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = KrmTheme.pageBackground,
    ) {
        // State holders are passed instead of plain values so the content can read and write them,
        // and the lambda it returns is invoked at once inside the sheet.
        MaintCustomFieldsSheetContent(
            editLock = editLock, repository = repo, initial = initial, values = valuesState,
            watched = watched, onDismiss = onDismiss, scope = scope,
            contractUuid = contractUuid, onSaved = onSaved, shown = shown, store = store,
            busy = busyState, editable = editable, error = errorState,
            fieldErrs = fieldErrorsState, datePick = datePickerState,
        )()
    }

    // Sélecteur de date du champ date ouvert.
    datePicker?.let { key ->
        KrmDatePickerDialog(
            initial = values[key]?.takeIf { it.isNotBlank() },
            onDismiss = { datePicker = null },
            onPicked = { picked ->
                values = values + (key to (picked ?: ""))
                datePicker = null
            },
        )
    }
}
