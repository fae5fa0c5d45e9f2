/*
 * Draws the root entry of a lazy folder list: tapping it calls gedFolderPickerSheetPick with a
 * null folder id, using the same scope, callbacks and busy state that folder rows receive. Taps
 * are ignored while busy is true.
 */
package com.renmefen.mobile.ui.ged

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.components.KrmDivider
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.CoroutineScope

// ── En-tête "Racine (hors dossier)" : choisit la racine (aucun dossier).
class GedFolderPickerRootItem(
    private val scope: CoroutineScope,
    private val onPick: suspend (Long?) -> Unit,
    private val onDismiss: () -> Unit,
    private val busy: MutableState<Boolean>,
) {
    /**
     * Reads busy.value during composition, so the row recomposes and toggles its clickable state
     * when busy changes.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        with(itemScope) {
            // Padding comes after clickable, so the whole padded area responds to taps.
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable(
                        enabled = !busy.value,
                        onClick = { gedFolderPickerSheetPick(scope, onPick, onDismiss, busy, null) },
                    )
                    .padding(horizontal = 20.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // No content description: the text beside the icon already labels the row.
                Icon(Icons.Filled.Home, null, tint = KrmTheme.Gray.g600)
                Text("Racine (hors dossier)", color = KrmTheme.Gray.g900, style = KrmTheme.bodyFont)
            }
            // Divider is drawn under the row within the same list item.
            KrmDivider()
        }
    }
}
