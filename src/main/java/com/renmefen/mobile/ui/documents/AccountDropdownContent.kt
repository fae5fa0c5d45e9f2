/*
 * Builds the item list for an account-picker dropdown, with one item per email account. Each item
 * shows the account's display name and its address, and a check icon appears only on the item
 * whose id equals `account`. Tapping an item first passes the id to `onPick` and then sets
 * `accountMenu` to false to close the menu, so the caller owns both the selection and the open
 * state.
 */
package com.renmefen.mobile.ui.documents

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.theme.KrmTheme

@Composable
fun ColumnScope.AccountDropdownContent(
    accounts: List<DocEmailAccount>,
    onPick: (Long) -> Unit,
    accountMenu: MutableState<Boolean>,
    account: Long?,
    primary: Color
) {
    // Items keep the order of `accounts`, and an empty list gives a menu with no items.
    accounts.forEach { acc ->
        DropdownMenuItem(
            text = {
                Column {
                    Text(
                        acc.label?.takeIf { it.isNotBlank() } ?: acc.email.orEmpty(),
                        color = KrmTheme.Gray.g900, style = KrmTheme.bodyFont
                    )
                    // When the email is null or blank, the item shows only the title line.
                    if (!acc.email.isNullOrBlank()) {
                        Text(acc.email, color = KrmTheme.Gray.g500, style = KrmTheme.captionFont)
                    }
                }
            },
            onClick = { onPick(acc.id); accountMenu.value = false },
            trailingIcon = {
                // Check mark only on the currently selected account.
                if (account != null && acc.id == account) {
                    Icon(
                        Icons.Filled.CheckCircle, contentDescription = "Compte sélectionné",
                        modifier = Modifier.size(18.dp), tint = primary
                    )
                }
            }
        )
    }
}
