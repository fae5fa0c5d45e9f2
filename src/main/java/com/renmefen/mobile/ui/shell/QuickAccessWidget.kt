/*
 * Two composables build top-of-screen panels, one for mail and one for notes, each shown through
 * KrmTopPanelOverlay according to the caller's open flag. Both use the same header: a swipe down
 * on the row or a tap on the collapse button calls onDismiss, and a pane fills the space under it.
 * The panels keep no open state of their own, so closing depends on the caller's onDismiss. Only
 * the mail panel navigates: its pane reports a chosen conversation id, and the panel closes before
 * routing.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.StickyNote2
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.renmefen.mobile.ui.communication.MailQuickPane
import com.renmefen.mobile.ui.components.KrmTopPanelOverlay
import com.renmefen.mobile.ui.components.krmSwipeDownToDismiss
import com.renmefen.mobile.ui.notes.NotesPane
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary

/**
 * Mail top panel. The header row collapses the panel on a swipe down or via the
 * collapse button; below it sits the quick mail pane. Picking a conversation opens
 * its Mail thread, or the communication screen when no id is given.
 */
@Composable
fun MailTopPanel(open: Boolean, nav: NavController, onDismiss: () -> Unit) {
    KrmTopPanelOverlay(open = open) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .krmSwipeDownToDismiss(onDismiss)
                .padding(horizontal = KrmTheme.spacing, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Icon(Icons.Filled.Email, null, Modifier.size(20.dp), tint = krmPrimary)
            // Weight 1f lets the title take all leftover width, which pushes the collapse button
            // to the right edge.
            Text(
                "Mail",
                Modifier.weight(1f),
                color = KrmTheme.Gray.g900,
                style = KrmTheme.headingFont,
            )
            // Tapping here and swiping the row both call the same onDismiss, so the two ways of
            // closing behave the same.
            IconButton(onClick = onDismiss) {
                Icon(Icons.Filled.KeyboardArrowUp, "Collapse")
            }
        }
        // Keyed on nav and onDismiss, so the pane gets the same callback instance across
        // recompositions until either one changes. Dismiss runs first, so the panel closes even if
        // navigation fails. For example, uuid "abc" routes to "mail/abc" and null routes to
        // "communication".
        val onOpen = remember(nav, onDismiss) {
            { uuid: String? ->
                onDismiss()
                // Best-effort deep link — only navigates if a mail/{id} route exists.
                runCatching { nav.navigate(if (uuid != null) "mail/$uuid" else "communication") }
                // Any exception from navigate is caught and dropped, and this Unit makes the
                // lambda return Unit instead of runCatching's Result.
                Unit
            }
        }
        // The pane fills the height left under the header and reports the picked conversation id,
        // or null, through onOpen.
        MailQuickPane(modifier = Modifier.weight(1f), onOpenFullModule = onOpen)
    }
}

/** Notes top panel with the same swipe-to-collapse header. */
@Composable
fun NotesTopPanel(open: Boolean, onDismiss: () -> Unit) {
    KrmTopPanelOverlay(open = open) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .krmSwipeDownToDismiss(onDismiss)
                .padding(horizontal = KrmTheme.spacing, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Icon(Icons.AutoMirrored.Filled.StickyNote2, null, Modifier.size(20.dp), tint = krmPrimary)
            Text(
                "Notes",
                Modifier.weight(1f),
                color = KrmTheme.Gray.g900,
                style = KrmTheme.headingFont,
            )
            IconButton(onClick = onDismiss) {
                Icon(Icons.Filled.KeyboardArrowUp, "Collapse")
            }
        }
        // Unlike the mail pane, the notes pane gets no callback, so nothing in this panel
        // navigates.
        NotesPane(modifier = Modifier.weight(1f))
    }
}
