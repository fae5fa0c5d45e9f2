package com.renmefen.mobile.ui.shell

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.SessionStore
import com.renmefen.mobile.ui.components.KrmDivider
import com.renmefen.mobile.ui.theme.KrmTheme

/** Account list: switch between sign-in identities, ask to remove one
 * (through [confirmRemove]), or add another account. */
@Composable
internal fun ColumnScope.MoreAccountsSection(
    store: AuthStore,
    confirmRemove: MutableState<SessionStore.Session?>,
    primary: Color,
) {
    // If no account id equals the active session's id, no row is shown as active. The session is
    // observable state, so a switch of account moves the mark.
    store.accounts.forEach { account ->
        val active = account.id == store.session?.id
        // Removal is not done here: onRemove only puts the account into confirmRemove, so the
        // caller can ask for confirmation first.
        AccountRow(
            account = account,
            active = active,
            onSwitch = remember(store, account) { { store.switchAccount(account.id) } },
            onRemove = remember(account) { { confirmRemove.value = account } },
        )
        // A divider follows every account, the last one included, which also separates the list
        // from the add-account row.
        KrmDivider(indent = 60.dp)
    }
    // Add-account row
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = remember(store) { { store.addAccount() } })
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // No content description is set because the icon is decorative and the text beside it
        // labels the row.
        Icon(
            imageVector = Icons.Filled.Add,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = primary,
        )
        Text(
            "Ajouter un compte",
            color = primary,
            style = KrmTheme.bodyFont,
        )
    }
}
