/*
 * Renders a top overlay menu that splits the passed module list into an optional home entry for
 * the header and the remaining entries for a scrolling list. Each tappable entry calls navigateTab
 * with the module id first and then onDismiss, so navigation is issued before the caller is asked
 * to close the panel. Whether the panel shows is driven only by the open flag; the swipe-down
 * gesture, the close button and every selection report back through onDismiss.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.ui.components.KrmTopPanelOverlay
import com.renmefen.mobile.ui.components.krmSwipeDownToDismiss
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary

/**
 * Overlay panel listing the given [modules]. The "home" module, if present,
 * is shown as the header; the other modules are listed below it.
 */
@Composable
fun ModulesTopPanel(
    open: Boolean,
    nav: NavController,
    modules: List<KrmModule>,
    onDismiss: () -> Unit,
) {
    // Only the first module with id "home" becomes the header, while the filter below drops every
    // "home" entry, so a second module with that id is never shown.
    val home = modules.firstOrNull { it.id == "home" }
    val otherModules = modules.filter { it.id != "home" }

    KrmTopPanelOverlay(open) {
        // Header. Home (if present) acts as a shortcut to its tab;
        // drag down here to dismiss.
        Row(
            modifier = Modifier.fillMaxWidth().krmSwipeDownToDismiss(onDismiss)
                .let {
                    // The header is tappable only when a home module exists; without one it still
                    // shows a fallback icon and title and can only be swiped or closed.
                    if (home != null) it.clickable {
                        navigateTab(nav, home.id)
                        onDismiss()
                    } else it
                }
                .padding(horizontal = KrmTheme.spacing, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Icon(
                imageVector = home?.icon ?: Icons.Filled.Apps,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = krmPrimary,
            )
            // Weight 1 makes the title take the free width, pushing the close button to the row's
            // end.
            Text(
                text = home?.title ?: "Modules",
                style = KrmTheme.headingFont,
                color = KrmTheme.Gray.g900,
                modifier = Modifier.weight(1f),
            )
            IconButton(onClick = onDismiss) {
                Icon(
                    imageVector = Icons.Filled.Close,
                    contentDescription = null,
                )
            }
        }

        // Other modules (exclude Home, already shown in the header).
        LazyColumn(modifier = Modifier.weight(1f)) {
            // Using the id as key keeps row state tied to a module across list changes; Compose
            // requires these keys to be distinct, so other modules must not share an id.
            items(otherModules, key = { it.id }) { m ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // Navigating before dismissing means the tab switch is requested even
                            // if dismissal removes this panel from composition.
                            navigateTab(nav, m.id)
                            onDismiss()
                        }
                        .padding(horizontal = KrmTheme.spacing, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Icon(
                        imageVector = m.icon,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                    )
                    Text(text = m.title)
                }
            }
        }
    }
}
