/*
 * Shows the "Annuler" button of the bulk-delete confirmation; it only clears confirmBulkDelete,
 * which closes the prompt and deletes nothing.
 */
package com.renmefen.mobile.ui.ged

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun GedDismissBulkDeleteButton(
    confirmBulkDelete: MutableState<Boolean>
) {
    TextButton(
        onClick = remember {
            { confirmBulkDelete.value = false }
        }
    ) {
        Text("Annuler")
    }
}
