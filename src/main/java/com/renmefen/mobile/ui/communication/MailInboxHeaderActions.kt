/*
 * Renders the mail inbox top bar as a row of actions: sync, compose, sort and an overflow menu
 * leading to other mail screens. Every piece of screen state arrives as a caller-owned
 * MutableState, so clicks here change the shared inbox state directly. Sync passes most of those
 * holders to mailInboxScreenSync, while compose and the menu only flip flags the caller observes.
 */
package com.renmefen.mobile.ui.communication

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavController
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmSortMenuButton
import com.renmefen.mobile.ui.components.ListControls
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.CoroutineScope

/** Inbox top-bar actions: sync, compose, sort and the overflow menu. */
class MailInboxHeaderActions(
    private val repo: CommunicationRepository,
    private val scope: CoroutineScope,
    private val lc: ListControls,
    private val store: AuthStore,
    private val syncing: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val snackbar: SnackbarHostState,
    private val folders: MutableState<MailFolders?>,
    private val loadingMore: MutableState<Boolean>,
    private val items: MutableState<List<MailItem>>,
    private val loading: MutableState<Boolean>,
    private val folder: MutableState<String?>,
    private val unreadOnly: MutableState<Boolean>,
    private val query: MutableState<String>,
    private val page: MutableState<Int>,
    private val lastPage: MutableState<Int>,
    private val primary: Color,
    private val composing: MutableState<Boolean>,
    private val menu: MutableState<Boolean>,
    private val nav: NavController,
) {
    /**
     * As a RowScope extension operator, this is called like a function on the instance from inside
     * a Row's content.
     */
    @Composable
    operator fun RowScope.invoke() {
        // The lambda is rebuilt only when repo, scope, lc or store change. It captures the state
        // holders themselves, so each click reads their current values.
        val mailScreenSyncMail = remember(repo, scope, lc, store) { { mailInboxScreenSync(repo, scope, syncing, store, error, snackbar, folders, lc, loadingMore, items, loading, folder, unreadOnly, query, page, lastPage) } }
        // The button is disabled while syncing is true, so a click cannot start another sync
        // during that time.
        IconButton(onClick = { mailScreenSyncMail() }, enabled = !syncing.value) {
            syncIcon(primary, syncing)
        }
        IconButton(onClick = { composing.value = true }) {
            composeIcon(primary)
        }
        KrmSortMenuButton(lc)
        // The Box anchors the DropdownMenu to the overflow button's top-start corner.
        Box(contentAlignment = Alignment.TopStart) {
            IconButton(onClick = { menu.value = true }) { menuIcon() }
            DropdownMenu(expanded = menu.value, onDismissRequest = { menu.value = false }, containerColor = KrmTheme.cardBackground) {
                // Each item clears menu before navigating. The flag lives in caller state, so the
                // menu would otherwise still be open on return.
                DropdownMenuItem(text = { draftsLabel() }, onClick = { menu.value = false; nav.navigate("mail_drafts") })
                DropdownMenuItem(text = { accountsLabel() }, onClick = { menu.value = false; nav.navigate("mail_accounts") })
                DropdownMenuItem(text = { campaignsLabel() }, onClick = { menu.value = false; nav.navigate("mail_campaigns") })
            }
        }
    }
}
