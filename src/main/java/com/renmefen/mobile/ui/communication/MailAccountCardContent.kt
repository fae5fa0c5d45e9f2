/*
 * Draws one mail account as a card: a name and subtitle row with a default badge, a line with the
 * last fetch and test result, an active switch, and a set-default button. The busy, error, items
 * and loading state holders are not read here except busy, which disables both controls while it
 * is non-null. All four are handed unchanged to the MailAccountToggle and MailAccountButtonClick
 * handlers.
 */
package com.renmefen.mobile.ui.communication

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmBadge
import com.renmefen.mobile.ui.messaging.relativeTime
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun MailAccountCardContent(
            account: MailAccount,
            repository: CommunicationRepository,
            scope: CoroutineScope,
            store: AuthStore,
            busy: MutableState<Long?>,
            error: MutableState<String?>,
            items: MutableState<List<MailAccount>>,
            loading: MutableState<Boolean>
) {
    // The weighted column takes the width left over after the badge, so long names are cut off
    // before they can push the badge off the card.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                    text = (account.name ?: account.email ?: "Compte"),
                    color = KrmTheme.Gray.g900,
                    style = KrmTheme.font(15, FontWeight.SemiBold)
            )
            val subtitle =
                    listOfNotNull(
                                    account.email,
                                    account.protocol?.uppercase(),
                                    account.host
                            )
                            .joinToString(" · ")
            Text(
                    text = subtitle,
                    color = KrmTheme.Gray.g500,
                    style = KrmTheme.captionFont,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
            )
        }
        // A null isDefault counts as not default, so the badge shows only for an explicit true.
        if (account.isDefault == true) KrmBadge("active", "Par défaut")
    }
    Spacer(modifier = Modifier.height(6.dp))
    val lastRunInfo =
            account.lastRunAt?.let { "Relevé ${relativeTime(it)}" }
    // A blank test result counts as missing, so it never shows as an empty "Test : " label.
    val testInfo =
            account.testResult?.takeIf { result -> result.isNotBlank() }?.let {
                "Test : $it"
            }
    // When both parts are null the list is empty and joins to "", so the fallback text "Jamais
    // relevé" is shown.
    Text(
            text =
                    listOfNotNull(lastRunInfo, testInfo)
                            .joinToString(" · ")
                            .ifBlank { "Jamais relevé" },
            color = KrmTheme.Gray.g600,
            style = KrmTheme.captionFont
    )
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
                text = "Actif",
                color = KrmTheme.Gray.g900,
                style = KrmTheme.bodyFont,
                modifier = Modifier.weight(1f)
        )
        // The handler is remembered with repository, scope, store and account as keys, so a
        // changed account value gives a new handler.
        Switch(
                checked = account.isActive == true,
                enabled = busy.value == null,
                onCheckedChange = remember(repository, scope, store, account) {
                    MailAccountToggle(
                            account = account,
                            repository = repository,
                            scope = scope,
                            store = store,
                            busy = busy,
                            error = error,
                            items = items,
                            loading = loading
                    )
                }
        )
    }
    // The button only appears when isDefault is not exactly true, which includes accounts whose
    // flag is null.
    if (account.isDefault != true) {
        TextButton(
                enabled = busy.value == null,
                onClick = remember(repository, scope, store, account) {
                    MailAccountButtonClick(
                            account = account,
                            repository = repository,
                            scope = scope,
                            store = store,
                            busy = busy,
                            error = error,
                            items = items,
                            loading = loading
                    )
                },
                content = { Text("Définir par défaut") }
        )
    }
}
