/*
 * Runs the folder form save while busy is set, then closes the sheet.
 */
package com.renmefen.mobile.ui.ged

import androidx.compose.runtime.MutableState

private suspend fun gedFolderFormSheetSave(
    onSave: suspend (String, String) -> Unit,
    onDismiss: () -> Unit,
    busy: MutableState<Boolean>,
    name: MutableState<String>,
    access: MutableState<String>,
) {
    busy.value = true
    // Name is trimmed, access is not.
    onSave(name.value.trim(), access.value)
    busy.value = false
    onDismiss()
}
