/*
 * Renders a Material3 Switch bound to a caller-owned MutableState, so each toggle writes back to
 * that shared state and recomposes its readers.
 */
package com.renmefen.mobile.ui.timesheets

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.renmefen.mobile.ui.forms.ServerFormSchema

/** Billable switch, enabled only when the schema allows editing "is_billable". */
internal class BillableSwitchRow(
    private val billable: MutableState<Boolean>,
    private val sc: ServerFormSchema,
) {
    @Composable
    fun RowScope.Content() {
        val checked = billable.value
        // Keyless remember keeps one lambda across recompositions; it only captures billable,
        // which is fixed per instance.
        val onCheckedChange = remember { { v: Boolean -> billable.value = v } }
        Switch(checked, onCheckedChange, enabled = TimesheetEntryForm.editable(sc, "is_billable"), colors = switchColors())
    }
}
