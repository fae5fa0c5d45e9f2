package com.renmefen.mobile.ui.ged

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// ── Clic sur un dossier de la liste : le choisit comme destination ──
internal class GedFolderPickerFolderClick(
    private val folder: GedFolder,
    private val scope: CoroutineScope,
    private val onPick: suspend (Long?) -> Unit,
    private val onDismiss: () -> Unit,
    private val busy: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Passes this folder's id, where the root entry passes null.
     */
    override fun invoke() {
        gedFolderPickerSheetPick(scope, onPick, onDismiss, busy, folder.id)
    }
}
