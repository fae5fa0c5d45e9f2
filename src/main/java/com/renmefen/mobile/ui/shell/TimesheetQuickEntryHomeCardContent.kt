/*
 * Renders the timesheet quick-entry add button. It opens the caller's entry sheet by setting a
 * shared flag, but only after the caller has stored loaded options.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.renmefen.mobile.ui.timesheets.TsOptions

@Composable
internal fun TimesheetQuickEntryHomeCardContent(
    optionsDelegate: MutableState<TsOptions?>,
    showSheetDelegate: MutableState<Boolean>,
) {
    // The sheet can only open once the options have been loaded
    val onClick = remember(optionsDelegate) {
        {
            if (optionsDelegate.value != null) {
                showSheetDelegate.value = true
            }
        }
    }
    IconButton(onClick) {
        Icon(Icons.Filled.Add, contentDescription = null)
    }
}
