package com.renmefen.mobile.ui.projects

import com.renmefen.mobile.ui.components.KrmPickerItem

/** Clic sur une ligne : transmet la clé et le libellé, puis ferme le dialogue. */
internal class ProjSearchPickClick(
    private val onPick: (Long, String) -> Unit,
    private val item: KrmPickerItem<Long>,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // onPick receives the key first and then the title. It runs before the dialog is
        // dismissed.
        onPick(item.key, item.title); onDismiss()
    }
}
