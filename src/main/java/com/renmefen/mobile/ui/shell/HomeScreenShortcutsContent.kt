/*
 * Renders the home screen's pinned-shortcuts card: a header with an add button, then either an
 * empty-state prompt or a two-column grid of shortcut tiles, then an optional error line. It holds
 * no state of its own. The caller passes in the current values, such as which shortcut is opening
 * and the error text, along with their setters, and the card only reads them or hands the setters
 * on. A tap on a tile goes to openShortcut with the store, scope, navigation controller and the
 * opening and error setters. Long presses and the add buttons only raise caller flags.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.outlined.PushPin as OutlinedPushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.data.AppShortcut
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.CoroutineScope

// Content of the shortcuts card, laid out directly in the card's column.
@Composable
private fun ColumnScope.HomeShortcutsCard(
    shortcuts: List<AppShortcut>,
    store: AuthStore,
    nav: NavController,
    scope: CoroutineScope,
    setShowShortcutPicker: (Boolean) -> Unit,
    openingShortcut: String?,
    setOpeningShortcut: (String?) -> Unit,
    shortcutError: String?,
    setShortcutError: (String?) -> Unit,
    setShortcutActions: (AppShortcut?) -> Unit,
) {
    // The chip shows the count only when there are shortcuts: three shortcuts give "3", while an
    // empty list makes takeIf return null, so no count is passed.
    CardTitle(
        icon = Icons.Filled.PushPin,
        title = "Accès rapides",
        chip = shortcuts.takeIf { it.isNotEmpty() }?.size?.toString(),
        action = {
            IconButton(onClick = { setShowShortcutPicker(true) }, modifier = Modifier.size(34.dp)) {
                Icon(Icons.Filled.Add, contentDescription = "Ajouter un accès rapide", modifier = Modifier.size(18.dp))
            }
        },
    )
    if (shortcuts.isEmpty()) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Outlined.OutlinedPushPin, contentDescription = null, tint = KrmTheme.Gray.g300, modifier = Modifier.size(20.dp))
                Text("Épinglez vos dossiers GED, conversations, affaires ou projets favoris pour les ouvrir en un geste.", color = KrmTheme.Gray.g500, style = KrmTheme.captionFont)
            }
            // This button and the header's add icon raise the same picker flag, so the empty state
            // offers two ways into the same picker.
            KrmPrimaryButton("Ajouter un accès rapide", icon = Icons.Filled.Add, onClick = { setShowShortcutPicker(true) })
        }
    } else {
        Column(Modifier.padding(horizontal = 10.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Two tiles per row; a lone last tile is balanced by an empty weighted spacer.
            shortcuts.chunked(2).forEach { pair ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // A tile is busy when its key equals openingShortcut, so while that value is
                    // null no tile shows as busy.
                    pair.forEach { shortcut ->
                        ShortcutTile(
                            shortcut = shortcut,
                            busy = openingShortcut == shortcut.key,
                            modifier = Modifier.weight(1f),
                            onClick = { openShortcut(store, scope, setShortcutError, nav, setOpeningShortcut, shortcut) },
                            onLongPress = { setShortcutActions(shortcut) },
                        )
                    }
                    // With five shortcuts, chunked(2) yields rows of 2, 2 and 1. This spacer keeps
                    // the fifth tile at half width, lined up with the tiles above it.
                    if (pair.size == 1) Spacer(Modifier.weight(1f))
                }
            }
        }
    }
    // The error line sits after both branches, so it shows whether or not the list is empty, until
    // the caller sets the error back to null.
    if (shortcutError != null) {
        Text(shortcutError, modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp), color = KrmTheme.danger, style = KrmTheme.captionFont)
    }
}
