/*
 * Draws the picker row for the default messaging folder: tapping it reports null through onPick
 * and then closes the picker via onDismiss. A check icon marks the row while no folder id is
 * selected, and a divider follows it.
 */
package com.renmefen.mobile.ui.messaging

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.ui.components.KrmDivider
import com.renmefen.mobile.ui.theme.KrmTheme

/**
 * As a LazyItemScope extension, this can only be emitted inside a lazy list item; primary tints
 * both icons.
 */
@Composable
private fun LazyItemScope.LinkedFolderPickerItem(
    selectedId: Long?,
    primary: Color,
    onPick: (MsgFolder?) -> Unit,
    onDismiss: () -> Unit,
) {
    // Because clickable comes before padding, the padded area is also part of the touch target.
    Row(
        Modifier.fillMaxWidth()
            // Picking null selects the default messaging folder
            .clickable { onPick(null); onDismiss() }
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Icon(Icons.Filled.Folder, null, tint = primary)
        Column(Modifier.weight(1f)) {
            Text("Messagerie", color = KrmTheme.Gray.g900, style = KrmTheme.bodyFont)
            Text("Par défaut (créé automatiquement)", color = KrmTheme.Gray.g500, style = KrmTheme.captionFont)
        }
        // A null selectedId means the default folder is current, so only then is the check shown.
        if (selectedId == null) Icon(Icons.Filled.CheckCircle, null, tint = primary)
    }
    KrmDivider()
}
