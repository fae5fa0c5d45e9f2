/*
 * Draws the app's top bar as a stateless row: the caller owns the modules, notes and mail flags
 * and receives every tap through a callback. The bar only colours the icons from those flags. The
 * notification bell is the one exception, since it takes its count, level and arrival tick from
 * the auth store found in the composition.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.StickyNote2
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Menu
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmSquareIconButton
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary

// --------------------------------------------------------------------------
// KrmGlobalTopBar — barre supérieure globale.
//
//  Une ligne d'icônes carrées sous la barre d'état :
//    • le bouton d'accès à la liste de tous les modules ;
//    • les bascules Notes et Mail (teinte primaire quand actives) ;
//    • la cloche de notifications ;
//    • le bouton qui ouvre le profil et les réglages.
// --------------------------------------------------------------------------
@Composable
fun KrmGlobalTopBar(
    showModules: Boolean,
    onToggleModules: () -> Unit,
    showNotes: Boolean,
    onToggleNotes: () -> Unit,
    showMail: Boolean,
    onToggleMail: () -> Unit,
    onNotifications: () -> Unit,
    onProfile: () -> Unit,
) {
    // The store comes from the composition local rather than from a parameter, and only the bell
    // below reads it.
    val store = LocalAuthStore.current
    // The Box paints the card background across the full width, including the area behind the
    // status bar, because the inset padding is applied inside it. clipToBounds cuts off any child
    // drawing, such as the bell's, that would reach past the box.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(KrmTheme.cardBackground)
            .clipToBounds()
    ) {
        // Height follows statusBarsPadding, so the 62dp applies below the inset. For example, a
        // 24dp status bar gives an 86dp bar overall.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .height(62.dp)
                .padding(horizontal = KrmTheme.spacing),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Tapping only calls the callback. The primary tint appears once the caller passes
            // showModules back as true.
            KrmSquareIconButton(
                icon = Icons.Filled.Menu,
                contentDescription = "Tous les modules",
                tint = if (showModules) krmPrimary else KrmTheme.Gray.g600,
                onClick = { onToggleModules() },
            )
            // The weighted spacer takes all leftover width, pinning the menu button to the start
            // edge and pushing the remaining four controls to the end.
            Spacer(Modifier.weight(1f))
            KrmSquareIconButton(
                icon = Icons.AutoMirrored.Filled.StickyNote2,
                contentDescription = "Notes",
                tint = if (showNotes) krmPrimary else KrmTheme.Gray.g600,
                onClick = { onToggleNotes() },
            )
            // Fixed 8dp gaps separate the end-aligned controls.
            Spacer(Modifier.width(8.dp))
            KrmSquareIconButton(
                icon = Icons.Filled.Email,
                contentDescription = "Mail",
                tint = if (showMail) krmPrimary else KrmTheme.Gray.g600,
                onClick = { onToggleMail() },
            )
            Spacer(Modifier.width(8.dp))
            // Notifications : badge + animation arrivée.
            NotificationBell(
                unreadCount = store.unreadNotifications,
                maxLevel = store.notif.maxLevel,
                arrivalTick = store.notif.arrivalTick,
                onClick = { onNotifications() },
            )
            Spacer(Modifier.width(8.dp))
            // The profile button has no flag, so its tint always stays gray.
            KrmSquareIconButton(
                icon = Icons.Filled.AccountCircle,
                contentDescription = "Profil et réglages",
                tint = KrmTheme.Gray.g600,
                onClick = { onProfile() },
            )
        }
    }
}
