/*
 * Shows the signed-in user's mail accounts as a list of cards, working from the session held in
 * LocalAuthStore. A CommunicationRepository is built for that session, and loadAccounts is started
 * with the screen's mutable holders for the list, the loading flag and the error message. The body
 * reads those same holders to choose among the error banner, the spinner, the empty notice and the
 * account cards. Each card gets the repository, the coroutine scope and every holder, so actions
 * inside a card can change what the screen draws.
 */
package com.renmefen.mobile.ui.communication

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Inbox
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.components.KrmScaffold
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.launch
import com.renmefen.mobile.ui.theme.krmPrimary
import com.renmefen.mobile.ui.components.KrmEmptyState

@Composable
fun MailAccountsScreen(nav: NavController) {
    val store = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    // Keyed on the session, so signing in or out yields a fresh repository, or null when there is
    // no session.
    val repo = remember(store.session) { store.session?.let { CommunicationRepository(it) } }
    val items = remember { mutableStateOf<List<MailAccount>>(emptyList()) }
    // Starts true so the spinner shows before the first load has run.
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    // This screen never reads it; it is handed to each card through MailAccountCardContent.
    val busyId = remember { mutableStateOf<Long?>(null) }

    // Keyed on repo, so a new session cancels the running load and starts another with the new
    // repository.
    LaunchedEffect(repo) { loadAccounts(repo, store, error, items, loading) }

    KrmScaffold("Comptes e-mail", onBack = { nav.popBackStack() }) { inner ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(inner),
            contentPadding = PaddingValues(KrmTheme.spacing),
            verticalArrangement = Arrangement.spacedBy(KrmTheme.spacing),
        ) {
            error.value?.let { msg -> item { KrmErrorBanner(msg) } }
            if (loading.value) {
                item { KrmLoading() }
            }
            // The empty notice needs all three at once (loading finished, no accounts, no error),
            // so a failed load shows the banner without the notice.
            if (!loading.value && items.value.isEmpty() && error.value == null) {
                item {
                    KrmEmptyState(
                        icon = Icons.Outlined.Inbox,
                        title = "Aucun compte e-mail configuré",
                        message = "Configurez un compte e-mail (IMAP) depuis l'application web CRM.",
                    )
                }
            }
            // Keys by account id so cards keep their identity across reloads; ids must be unique
            // or LazyColumn throws.
            items(items.value, key = { it.id }) { account ->
                ElevatedCard(colors = CardDefaults.elevatedCardColors(containerColor = KrmTheme.cardBackground)) {
                    Column(
                        modifier = Modifier.padding(KrmTheme.spacing),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // With no session the Column body returns early, leaving the card empty.
                        MailAccountCardContent(account, repo ?: return@Column, scope, store, busyId, error, items, loading)
                    }
                }
            }
        }
    }
}
