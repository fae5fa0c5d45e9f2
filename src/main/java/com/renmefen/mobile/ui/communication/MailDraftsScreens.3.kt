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
import com.renmefen.mobile.ui.components.KrmScaffold
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.launch
import com.renmefen.mobile.ui.theme.krmPrimary
import com.renmefen.mobile.ui.components.KrmEmptyState

@Composable
fun MailAccountsScreen(nav: NavController) {
    val store = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    // The repository is rebuilt whenever the session changes, and it is null when there is no
    // session. In that case the switches do nothing.
    val repo = remember(store.session) { store.session?.let { CommunicationRepository(it) } }
    val items = remember { mutableStateOf<List<MailAccount>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    // This holds the id of the account whose tracking request is in flight. Only that account's
    // switch is disabled.
    val busyId = remember { mutableStateOf<Long?>(null) }

    // Keyed on repo, so the accounts reload when the session changes.
    LaunchedEffect(repo) { loadAccounts(repo, store, error, items, loading) }

    KrmScaffold("Comptes e-mail", onBack = { nav.popBackStack() }) { inner ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(inner),
            contentPadding = PaddingValues(KrmTheme.spacing),
            verticalArrangement = Arrangement.spacedBy(KrmTheme.spacing),
        ) {
            error.value?.let { msg -> item { ErrorCard(msg) } }
            if (loading.value) {
                item { LoadingRow() }
            }
            // The empty state shows only after loading finished with no error, so a failed load
            // shows the error card instead.
            if (!loading.value && items.value.isEmpty() && error.value == null) {
                item {
                    KrmEmptyState(
                        icon = Icons.Outlined.Inbox,
                        title = "Aucun compte e-mail configuré",
                        message = "Configurez un compte e-mail (IMAP) depuis l'application web CRM.",
                    )
                }
            }
            // Items are keyed by id, so each row keeps its identity when the list is replaced
            // after a toggle.
            items(items.value, key = { it.id }) { account ->
                ElevatedCard(colors = CardDefaults.elevatedCardColors(containerColor = KrmTheme.cardBackground)) {
                    Column(
                        modifier = Modifier.padding(KrmTheme.spacing),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(account.name ?: account.email, style = MaterialTheme.typography.titleSmall, maxLines = 1)
                                // The email is hidden when it equals the name, so the same text is
                                // not shown twice.
                                account.email?.takeIf { it != account.name }?.let { e ->
                                    Text(e, style = MaterialTheme.typography.bodySmall, color = KrmTheme.Gray.textMuted, maxLines = 1)
                                }
                            }
                            if (account.hasError) {
                                AssistChip(
                                    onClick = {},
                                    label = { Text("Erreur") },
                                    colors = AssistChipDefaults.assistChipColors(
                                        labelColor = KrmTheme.danger,
                                    ),
                                )
                            }
                        }
                        Text(
                            text = account.provider?.uppercase() ?: "IMAP",
                            style = MaterialTheme.typography.labelSmall,
                            color = krmPrimary,
                        )
                        if (account.hasError) {
                            // A blank error message is not shown, even when the account is flagged
                            // as failing.
                            account.lastError?.takeIf { it.isNotBlank() }?.let { le ->
                                Text(le, style = MaterialTheme.typography.bodySmall, color = KrmTheme.danger, maxLines = 3)
                            }
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text("Activer le suivi des e-mails", style = MaterialTheme.typography.bodyMedium)
                                Text(
                                    "La synchronisation envoyée/reçue se fait côté CRM",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = KrmTheme.Gray.textMuted,
                                )
                            }
                            // The switch has no local state. It reflects the account in items, so
                            // it flips only after the server returns the updated account, and it
                            // stays unchanged on failure.
                            Switch(
                                checked = account.isTrackingEnabled == true,
                                enabled = busyId.value != account.id,
                                onCheckedChange = { enabled ->
                                    repo ?: return@Switch
                                    busyId.value = account.id
                                    error.value = null
                                    scope.launch {
                                        runCatching { repo.toggleAccountTracking(account.id, enabled) }
                                            .onSuccess { toggled ->
                                                val updated = toggled.mapByApi()
                                                // The account with the same id is replaced and the
                                                // others are kept. If no account has that id, the
                                                // list stays as it was.
                                                items.value = items.value.map { if (it.id == updated.id) updated else it }
                                            }
                                            .onFailure { error.value = errMsg(it) }
                                        // This runs after success and after failure, so the switch
                                        // is re-enabled either way.
                                        busyId.value = null
                                    }
                                },
                            )
                        }
                    }
                }
            }
        }
    }
}
